package compat;

/**
 * Content received by a view, as ContentReceiver takes it.
 */
public final class ContentPayload {
    public final ContentPayloadData data;

    public ContentPayload(ContentPayloadData data) {
        this.data = data;
    }
}

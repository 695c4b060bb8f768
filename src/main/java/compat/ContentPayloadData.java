package compat;

import android.content.ClipData;

/**
 * The clip of received content, where it came from (2 marks content that the receiver hands back
 * untouched) and its flags (1 asks for plain text).
 */
public final class ContentPayloadData {
    private final ClipData clip;
    private final int source;
    private final int flags;

    public ContentPayloadData(ClipData clip, int source, int flags) {
        this.clip = clip;
        this.source = source;
        this.flags = flags;
    }

    public ClipData getClip() {
        return clip;
    }

    public int getSource() {
        return source;
    }

    public int getFlags() {
        return flags;
    }
}

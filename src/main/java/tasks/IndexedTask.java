package tasks;

import app.bridge.WebBridge;

/**
 * Runnable posted to the main looper by index. Index 10 is WebBridge.updateWidgetData's follow-up:
 * it redraws the placed widgets from the JSON just saved.
 */
public final class IndexedTask implements Runnable {
    public final int index;
    public final WebBridge bridge;

    public IndexedTask(final int index, final WebBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 10:
                bridge.activity.refreshNativeWidgets();
                break;
        }
    }
}

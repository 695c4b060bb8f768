/*
 * Runnable that runs one of three plugin steps that need no call: code 0 cancels and releases a
 * download, 1 cancels on pause, and any other code fails with no speech.
 */
package app.bridge;

import com.belleno.app.BelleNoSpeechPlugin;

public final class SpeechStepTask implements Runnable {
    public final int action;
    public final BelleNoSpeechPlugin plugin;

    public SpeechStepTask(final BelleNoSpeechPlugin plugin, final int action) {
        this.action = action;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                BelleNoSpeechPlugin.cancelAndReleaseDownload(plugin);
                break;
            case 1:
                BelleNoSpeechPlugin.cancelOnPause(plugin);
                break;
            default:
                BelleNoSpeechPlugin.failNoSpeech(plugin);
                break;
        }
    }
}

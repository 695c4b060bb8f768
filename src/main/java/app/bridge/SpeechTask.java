/*
 * Runnable that pairs a plugin call with an action code. When run, it hands the call to one plugin
 * step: retry, capability report, setup page, start, model download, cancel or stop.
 */
package app.bridge;

import com.belleno.app.BelleNoSpeechPlugin;
import com.getcapacitor.PluginCall;

public final class SpeechTask implements Runnable {
    public final int action;
    public final BelleNoSpeechPlugin plugin;
    public final PluginCall call;

    public SpeechTask(final BelleNoSpeechPlugin plugin, final PluginCall call, final int action) {
        this.action = action;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        // Codes 0 to 5 each pick one step; any other value, including a negative one, runs the
        // stop step.
        switch (this.action) {
            case 0:
                BelleNoSpeechPlugin.retryRecognizer(plugin, call);
                break;
            case 1:
                BelleNoSpeechPlugin.reportCapabilities(plugin, call);
                break;
            case 2:
                BelleNoSpeechPlugin.openSetupPage(plugin, call);
                break;
            case 3:
                BelleNoSpeechPlugin.beginCall(plugin, call);
                break;
            case 4:
                BelleNoSpeechPlugin.downloadModelFrom(plugin, call);
                break;
            case 5:
                BelleNoSpeechPlugin.cancelFromPost(plugin, call);
                break;
            default:
                BelleNoSpeechPlugin.stopFromPost(plugin, call);
                break;
        }
    }
}

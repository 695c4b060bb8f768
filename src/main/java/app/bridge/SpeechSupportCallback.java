/*
 * Receives the answer to a recognition-support query and finishes the pending plugin call at most
 * once. A one-element flag array, shared by reference with the code that built this callback, lets
 * only the first callback through. The first one removes the timeout runnable from the main
 * handler, destroys the probe recognizer and resolves the call with the shared result object.
 */
package app.bridge;

import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.SpeechRecognizer;

import com.belleno.app.BelleNoSpeechPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class SpeechSupportCallback implements RecognitionSupportCallback {
    public final BelleNoSpeechPlugin plugin;
    public final boolean[] handled;
    public final Runnable timeoutRunnable;
    public final JSObject result;
    public final SpeechRecognizer recognizer;
    public final PluginCall call;

    public SpeechSupportCallback(final BelleNoSpeechPlugin plugin, final boolean[] handled,
                                 final Runnable timeoutRunnable, final JSObject result,
                                 final SpeechRecognizer recognizer, final PluginCall call) {
        this.plugin = plugin;
        this.handled = handled;
        this.timeoutRunnable = timeoutRunnable;
        this.result = result;
        this.recognizer = recognizer;
        this.call = call;
    }

    @Override
    public final void onError(final int error) {
        // Any later callback returns here, so the call is never resolved twice and the probe is
        // never destroyed twice.
        if (this.handled[0]) {
            return;
        }
        this.handled[0] = true;
        BelleNoSpeechPlugin.getMainHandler(plugin).removeCallbacks(this.timeoutRunnable);
        BelleNoSpeechPlugin.destroyProbeOf(plugin, this.recognizer);
        // Errors resolve rather than reject, and the result object keeps whatever values its
        // creator put in.
        this.call.resolve(this.result);
    }

    @Override
    public final void onSupportResult(final RecognitionSupport recognitionSupport) {
        if (this.handled[0]) {
            return;
        }
        this.handled[0] = true;
        BelleNoSpeechPlugin.getMainHandler(plugin).removeCallbacks(this.timeoutRunnable);
        final boolean offlineReady = BelleNoSpeechPlugin
                .containsVietnamese(plugin, recognitionSupport.getInstalledOnDeviceLanguages());
        this.result.put("supportKnown", true);
        this.result.put("offlineReady", offlineReady);
        // Download is offered only when Vietnamese is not installed but appears among the
        // supported or pending languages. For example, absent from installed and present in
        // supported gives offlineReady false and canDownload true.
        this.result.put("canDownload", !offlineReady && (BelleNoSpeechPlugin
                .containsVietnamese(plugin, recognitionSupport.getSupportedOnDeviceLanguages()) || BelleNoSpeechPlugin
                .containsVietnamese(plugin, recognitionSupport.getPendingOnDeviceLanguages())));
        BelleNoSpeechPlugin.destroyProbeOf(plugin, this.recognizer);
        this.call.resolve(this.result);
    }
}

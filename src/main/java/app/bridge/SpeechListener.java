/*
 * Receives recognition events from one SpeechRecognizer and turns them into plugin state events
 * and a single reply to the plugin's active call. Every callback first compares the plugin's
 * current recognizer with the one captured here, so events from a recognizer that has since been
 * replaced are dropped. An error either starts a retry or rejects the call with a mapped code and
 * message. A final result resolves the call with the text, the engine used and an offline flag.
 */
package app.bridge;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.belleno.app.BelleNoSpeechPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class SpeechListener implements RecognitionListener {
    public final BelleNoSpeechPlugin plugin;
    public final SpeechRecognizer recognizer;

    public SpeechListener(final BelleNoSpeechPlugin plugin, final SpeechRecognizer recognizer) {
        this.plugin = plugin;
        this.recognizer = recognizer;
    }

    @Override
    public final void onReadyForSpeech(final Bundle params) {
        // The identity check stops a replaced recognizer that still delivers events from emitting
        // states into the newer session.
        if (BelleNoSpeechPlugin.getRecognizer(plugin) == this.recognizer) {
            BelleNoSpeechPlugin.emitState(plugin, "ready", "");
        }
    }

    @Override
    public final void onBeginningOfSpeech() {
        if (BelleNoSpeechPlugin.getRecognizer(plugin) == this.recognizer) {
            BelleNoSpeechPlugin.emitState(plugin, "listening", "");
        }
    }

    @Override
    public final void onRmsChanged(final float rmsdB) {
    }

    @Override
    public final void onBufferReceived(final byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
        if (BelleNoSpeechPlugin.getRecognizer(plugin) == this.recognizer) {
            BelleNoSpeechPlugin.emitState(plugin, "processing", "");
        }
    }

    @Override
    public final void onError(final int error) {
        // With no active call there is nothing to reject, so errors that arrive after the call has
        // finished are ignored.
        if (BelleNoSpeechPlugin.getActiveCall(plugin) == null || BelleNoSpeechPlugin.getRecognizer(plugin) != this.recognizer) {
            return;
        }
        Log.w("BelleNoSpeech", "Recognition failed: " + error);
        // In strict mode a first failure, such as a network or client error, retries instead of
        // rejecting. A permission, timeout, no-match or busy error, a stop in progress, or a
        // system attempt already made each skips the retry and falls through to rejection.
        if (BelleNoSpeechPlugin.isStrictEngine(plugin) && !BelleNoSpeechPlugin.hasTriedSystem(plugin)
                && error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                && error != SpeechRecognizer.ERROR_NO_MATCH
                && error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                && !BelleNoSpeechPlugin.isStopping(plugin)) {
            BelleNoSpeechPlugin.triggerRetry(plugin);
            return;
        }
        // Permission errors map to MIC_PERMISSION_DENIED, no-match and speech timeout map to
        // NO_SPEECH, and every other code, for example a network error, maps to
        // OFFLINE_UNAVAILABLE, each with its own Vietnamese user message.
        final String code = (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) ? "MIC_PERMISSION_DENIED" : ((error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) ? "NO_SPEECH" : "OFFLINE_UNAVAILABLE");
        final String message = code.equals("NO_SPEECH") ? "Chưa nghe rõ lời nói. Hãy thử nói lại gần micro hơn." : (code.equals("MIC_PERMISSION_DENIED") ? "Hãy kiểm tra quyền Micro của BelleNo và dịch vụ giọng nói trong cài đặt điện thoại." : "Chưa nhận diện được tiếng Việt trên máy. Bạn có thể thiết lập hoặc chọn dùng online.");
        BelleNoSpeechPlugin.failWith(plugin, code, message);
    }

    @Override
    public final void onResults(final Bundle results) {
        if (BelleNoSpeechPlugin.getActiveCall(plugin) == null || BelleNoSpeechPlugin.getRecognizer(plugin) != this.recognizer) {
            return;
        }
        final String text = BelleNoSpeechPlugin.firstTextFrom(plugin, results).trim();
        // The call is read before resetState runs, so the reply goes to the call that was active
        // for this recognition.
        final PluginCall targetCall = BelleNoSpeechPlugin.getActiveCall(plugin);
        // Strict mode counts as verified outright. Otherwise the result is verified only when no
        // network was observed and probeNetwork also returns false; the probe runs only when no
        // network was observed.
        final boolean offlineVerified = BelleNoSpeechPlugin.isStrictEngine(plugin) || (!BelleNoSpeechPlugin.isNetworkObserved(plugin) && !BelleNoSpeechPlugin.probeNetwork(plugin));
        final String engine = BelleNoSpeechPlugin.isStrictEngine(plugin) ? "on-device" : "system";
        BelleNoSpeechPlugin.resetState(plugin);
        // Text that is empty or only whitespace after trimming is rejected with the same NO_SPEECH
        // code and message as the error path.
        if (text.isEmpty()) {
            targetCall.reject("Chưa nghe rõ lời nói. Hãy thử nói lại gần micro hơn.", "NO_SPEECH");
            return;
        }
        final JSObject response = new JSObject();
        response.put("text", text);
        response.put("offlineVerified", offlineVerified);
        response.put("engine", engine);
        targetCall.resolve(response);
    }

    @Override
    public final void onPartialResults(final Bundle partialResults) {
        if (BelleNoSpeechPlugin.getRecognizer(plugin) == this.recognizer) {
            // Partial text goes out as the detail of a partial state event, without the trim that
            // final results get.
            BelleNoSpeechPlugin.emitState(plugin, "partial", BelleNoSpeechPlugin.firstTextFrom(plugin, partialResults));
        }
    }

    @Override
    public final void onEvent(final int eventType, final Bundle params) {
    }
}

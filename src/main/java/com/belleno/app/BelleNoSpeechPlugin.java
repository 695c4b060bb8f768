/*
 * Exposes Android speech recognition for Vietnamese to a Capacitor web layer: it asks for the
 * microphone, runs one recognition session at a time, and reports progress as "speechState" events
 * carrying the caller's sessionId. The work for each method is posted to the main looper, so
 * recognizer state, timers and the active call are changed on one thread. A session prefers the
 * on-device engine and falls back once to the system recognizer if that engine cannot start. It
 * ends through stop, cancel, pause, destroy or failure, and each of these passes through
 * cleanup(). The public static accessors at the end let the listener, support, network and
 * posted-task classes read and drive this private state.
 */
package com.belleno.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.bridge.NetworkAvailabilityCallback;
import app.bridge.SpeechSupportCallback;
import app.bridge.SpeechListener;
import app.bridge.SpeechStepTask;
import app.bridge.SpeechTask;

@CapacitorPlugin(
    name = "BelleNoSpeech",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class BelleNoSpeechPlugin extends Plugin {
    // Handler on the main looper; all posted tasks, recognizer calls and deadline timers run
    // through it.
    private final Handler main = new Handler(Looper.getMainLooper());
    // The start call that owns the current session; while it is non-null, a new start is rejected
    // with BUSY, and cleanup() clears it.
    private PluginCall activeCall;
    // Start call parked while the permission dialog is open; it is volatile because start() reads
    // it on the calling thread and cancelCurrent() clears it from posted main-thread work.
    private volatile PluginCall permissionCall;
    private SpeechRecognizer recognizer;
    // Recognizer used only to trigger model downloads; it outlives the download call and is
    // destroyed on the next download or in runDestroy().
    private SpeechRecognizer downloadRecognizer;
    // The single pending timer: either the 25 s listening limit or the 5 s processing wait armed
    // by stopCurrent().
    private Runnable deadline;
    private String sessionId = "";
    // True when the current session uses the on-device recognizer rather than the system one.
    private boolean strictEngine;
    // Set once the system recognizer is in use, so a start failure cannot fall back a second time.
    private boolean triedSystem;
    // Set after stopListening() so repeated stop requests or the deadline do nothing.
    private boolean stopping;
    private ConnectivityManager.NetworkCallback networkWatch;
    // True when internet was seen at session start or later reported through
    // markNetworkObserved(), or when watching could not be set up; it is volatile because the
    // network callback may write it off the main thread.
    private volatile boolean networkObserved;

    @PluginMethod
    public void start(PluginCall call) {
        // Only one permission request may be pending; a second start during the dialog is rejected
        // with BUSY instead of overwriting permissionCall.
        if (permissionCall != null) {
            call.reject("Đang chờ cấp quyền Micro.", "BUSY");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // Parked so that microphoneResult() can match the callback to this exact call, and so
            // that cancelCurrent() can resolve it.
            permissionCall = call;
            requestPermissionForAlias("microphone", call, "microphoneResult");
            return;
        }
        begin(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Posted rather than run inline, so that stopping is ordered after any queued begin or
        // retry on the main thread.
        main.post(new SpeechTask(this, call, 6));
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        main.post(new SpeechTask(this, call, 5));
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        main.post(new SpeechTask(this, call, 1));
    }

    @PluginMethod
    public void openSetup(PluginCall call) {
        main.post(new SpeechTask(this, call, 2));
    }

    @PluginMethod
    public void downloadModel(PluginCall call) {
        main.post(new SpeechTask(this, call, 4));
    }

    // Runs on the calling thread without posting. Each key gets true or false, or JSON null when
    // the lookup throws something other than a missing-package error; for example,
    // {googleInstalled: true, speechInstalled: null}.
    @PluginMethod
    public void getSupportApps(PluginCall call) {
        JSObject result = new JSObject();
        for (String key : new String[] { "google", "speech" }) {
            String packageName = key.equals("google") ? "com.google.android.googlequicksearchbox" : "com.google.android.tts";
            try {
                result.put(key + "Installed", installed(packageName));
            } catch (RuntimeException error) {
                result.put(key + "Installed", JSONObject.NULL);
                Log.w("BelleNoSpeech", "Speech app presence unknown", error);
            }
        }
        call.resolve(result);
    }

    @Override
    public void handleOnPause() {
        // Posted so pause handling runs in order with other main-thread work; it only acts when a
        // session is active.
        main.post(new SpeechStepTask(this, 1));
    }

    @Override
    public void handleOnDestroy() {
        main.post(new SpeechStepTask(this, 0));
    }

    @PermissionCallback
    private void microphoneResult(PluginCall call) {
        // If the call was cancelled while the dialog was open, cancelCurrent() already resolved it
        // and cleared permissionCall, so this late result is ignored.
        // Capacitor hands in null once the cancelled call has been released.
        if (call == null || permissionCall != call) return;
        permissionCall = null;
        // The permission state is read again rather than inferred from the dialog, so a grant made
        // some other way still starts the session.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            begin(call);
            return;
        }
        call.reject("Bạn chưa cho phép dùng micro. Hãy bật quyền Micro cho BelleNo trong cài đặt điện thoại.", "MIC_PERMISSION_DENIED");
    }

    private void begin(PluginCall call) {
        // Always hops to the main looper, so the busy check in runBegin() and the creation of the
        // recognizer happen on the same thread as every other state change.
        main.post(new SpeechTask(this, call, 3));
    }

    private void runBegin(PluginCall call) {
        if (activeCall != null) {
            call.reject("Micro đang được sử dụng. Vui lòng dừng lần ghi trước.", "BUSY");
            return;
        }
        // The on-device engine is preferred; the system recognizer is used only when it is
        // unavailable. If neither is available, the call is rejected before any state is touched.
        strictEngine = onDeviceAvailable();
        if (!strictEngine && !systemAvailable()) {
            call.reject("Máy chưa có nhận diện tiếng Việt trên thiết bị. Bạn có thể thiết lập hoặc dùng nhận diện online.", "OFFLINE_UNAVAILABLE");
            return;
        }
        activeCall = call;
        sessionId = call.getString("sessionId", "");
        stopping = false;
        // A session that starts on the system engine counts as having already tried it, so
        // startRecognizer() cannot fall back from it.
        triedSystem = !strictEngine;
        // The network baseline is captured before listening starts, so networkObserved reflects
        // the whole session.
        watchNetwork();
        startRecognizer();
    }

    private void startRecognizer() {
        try {
            recognizer = strictEngine
                ? SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext())
                : SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new SpeechListener(this, recognizer));
            // Captured so the deadline acts only on this instance; if retrySystem() replaces the
            // recognizer, a stale timer finds recognizer != owned and does nothing.
            final SpeechRecognizer owned = recognizer;
            // Stop listening after the time limit if this recognizer is still the current one
            deadline = () -> runStopIfCurrent(owned);
            main.postDelayed(deadline, 25000);
            recognizer.startListening(recognitionIntent());
        } catch (RuntimeException error) {
            Log.w("BelleNoSpeech", "Cannot start local recognition", error);
            // Fallback happens once, only from the on-device engine, and not for a
            // SecurityException; for example, a strict session that throws IllegalStateException
            // retries on the system engine, while a second failure there reaches fail().
            if (strictEngine && !triedSystem && !(error instanceof SecurityException)) {
                retrySystem();
                return;
            }
            fail("OFFLINE_UNAVAILABLE", "Chưa mở được nhận diện trên thiết bị. Bạn có thể thiết lập hoặc dùng online.");
        }
    }

    private void retrySystem() {
        // The first engine's deadline is removed before teardown so it cannot fire against the
        // replacement.
        if (deadline != null) main.removeCallbacks(deadline);
        deadline = null;
        if (recognizer != null) {
            SpeechRecognizer old = recognizer;
            recognizer = null;
            try {
                old.cancel();
                old.destroy();
            } catch (RuntimeException error) {
                Log.w("BelleNoSpeech", "Cannot close first speech engine", error);
            }
        }
        strictEngine = false;
        triedSystem = true;
        // emit() still fires here because activeCall is left set; the restart is posted with that
        // call rather than run inline.
        emit("retrying", "");
        final PluginCall call = activeCall;
        main.post(new SpeechTask(this, call, 0));
    }

    private void stopCurrent() {
        // Does nothing without a live session and recognizer, or when a stop is already under way,
        // so stop() and the 25 s deadline can race harmlessly.
        if (activeCall == null || recognizer == null || stopping) return;
        stopping = true;
        if (deadline != null) main.removeCallbacks(deadline);
        try {
            recognizer.stopListening();
        } catch (RuntimeException error) {
            // If stopListening throws, the session ends at once through fail(), which rejects the
            // start call and skips the processing phase.
            fail("OFFLINE_UNAVAILABLE", "Nhận diện đã dừng. Hãy thử lại hoặc dùng online.");
            return;
        }
        emit("processing", "");
        // Replaces the listening deadline with a 5 s wait for the final result after the stop.
        deadline = new SpeechStepTask(this, 2);
        main.postDelayed(deadline, 5000);
    }

    private void cancelCurrent() {
        // Both calls are captured before cleanup() because it nulls activeCall; clearing
        // permissionCall makes a late microphoneResult() ignore its callback. Cancelled calls are
        // resolved with {cancelled: true}, not rejected.
        PluginCall call = activeCall;
        PluginCall permission = permissionCall;
        permissionCall = null;
        cleanup();
        if (call != null) {
            JSObject result = new JSObject();
            result.put("cancelled", true);
            call.resolve(result);
        }
        if (permission != null) {
            JSObject result = new JSObject();
            result.put("cancelled", true);
            permission.resolve(result);
        }
    }

    // Can be called repeatedly, since each step checks for null first. References are nulled
    // before cancel/destroy, so a throwing destroy still leaves no stale recognizer or network
    // callback. It neither resolves nor rejects the active call, and it leaves downloadRecognizer
    // alone.
    private void cleanup() {
        activeCall = null;
        stopping = false;
        if (deadline != null) main.removeCallbacks(deadline);
        deadline = null;
        if (networkWatch != null) {
            try {
                connectivity().unregisterNetworkCallback(networkWatch);
            } catch (RuntimeException error) {
                Log.w("BelleNoSpeech", "Cannot close connectivity observer", error);
            }
            networkWatch = null;
        }
        if (recognizer != null) {
            SpeechRecognizer owned = recognizer;
            recognizer = null;
            try {
                owned.cancel();
                owned.destroy();
            } catch (RuntimeException error) {
                Log.w("BelleNoSpeech", "Recognizer cleanup failed", error);
            }
        }
    }

    private boolean onDeviceAvailable() {
        try {
            // On-device recognition needs API 31 (S); any runtime error counts as unavailable.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
        } catch (RuntimeException error) {
            Log.w("BelleNoSpeech", "On-device speech check failed; system path remains available", error);
            return false;
        }
    }

    private boolean systemAvailable() {
        try {
            // An error counts as unavailable, which with no on-device engine makes runBegin()
            // reject OFFLINE_UNAVAILABLE.
            return SpeechRecognizer.isRecognitionAvailable(getContext());
        } catch (RuntimeException error) {
            Log.w("BelleNoSpeech", "System speech check failed", error);
            return false;
        }
    }

    private Intent recognitionIntent() {
        // The same vi-VN free-form intent serves listening, model download and the support probe,
        // so all three target the same language model.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "vi-VN")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        return intent;
    }

    private String firstText(Bundle results) {
        ArrayList<String> values = results == null
            ? null
            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Returns the top hypothesis, or an empty string when the bundle, the result list or its
        // first entry is missing.
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private void emit(String state, String text) {
        // Events are dropped once no session is active, so callbacks arriving after cleanup() emit
        // nothing.
        if (activeCall == null) return;
        JSObject data = new JSObject();
        data.put("sessionId", sessionId);
        data.put("state", state);
        data.put("text", text);
        notifyListeners("speechState", data);
    }

    private void fail(String code, String message) {
        // The call is captured before cleanup() nulls it, so the call is rejected only once; a
        // second fail() finds no active call and only cleans up again.
        PluginCall call = activeCall;
        cleanup();
        if (call != null) call.reject(message, code);
    }

    private boolean installed(String packageName) {
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }

    private boolean hasNetwork() {
        try {
            ConnectivityManager manager = connectivity();
            // With no manager, or on an error, the device is assumed online; otherwise any network
            // with the INTERNET capability counts.
            if (manager == null) return true;
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities value = manager.getNetworkCapabilities(network);
                if (value != null && value.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )) return true;
            }
            return false;
        } catch (RuntimeException error) {
            Log.w("BelleNoSpeech", "Cannot inspect connectivity", error);
            return true;
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean hasVietnamese(List<String> tags) {
        for (String tag : tags) {
            // Tags are compared case-insensitively with underscores treated as hyphens; for
            // example, "VI_vn" becomes "vi-vn" and matches, while "vie" does not.
            String value = tag.toLowerCase(Locale.ROOT).replace('_', '-');
            if (value.equals("vi") || value.startsWith("vi-")) return true;
        }
        return false;
    }

    private void watchNetwork() {
        // Takes a snapshot first; the registered callback can later set the flag when a network
        // with internet appears.
        networkObserved = hasNetwork();
        try {
            networkWatch = new NetworkAvailabilityCallback(this);
            connectivity().registerNetworkCallback(
                new NetworkRequest.Builder().addCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                ).build(),
                networkWatch
            );
        } catch (RuntimeException error) {
            // If registration fails, including a null connectivity manager, the check is treated
            // as satisfied, and networkWatch is nulled so that cleanup() skips unregistering.
            networkObserved = true;
            networkWatch = null;
            Log.w("BelleNoSpeech", "Cannot verify disconnected speech test", error);
        }
    }

    private void runDownloadModel(PluginCall call) {
        // Model download needs API 33 (TIRAMISU) as well as a usable on-device engine.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !onDeviceAvailable()) {
            call.reject(
                "Máy chưa hỗ trợ tải gói nhận diện từ BelleNo. Hãy mở cài đặt giọng nói hoặc chọn dùng online.",
                "DOWNLOAD_UNAVAILABLE"
            );
            return;
        }
        try {
            // The previous download recognizer is destroyed before it is replaced, so only one is
            // held at a time.
            if (downloadRecognizer != null) downloadRecognizer.destroy();
            downloadRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
            downloadRecognizer.triggerModelDownload(recognitionIntent());
            // Resolves as soon as the download is requested, not when it finishes.
            call.resolve();
        } catch (RuntimeException error) {
            Log.w("BelleNoSpeech", "Model download could not start", error);
            call.reject(
                "Chưa tải được gói tiếng Việt. Hãy mở cài đặt giọng nói hoặc dùng online.",
                "DOWNLOAD_UNAVAILABLE"
            );
        }
    }

    private void runCapabilities(PluginCall call) {
        JSObject result = new JSObject();
        result.put("googleInstalled", installed("com.google.android.googlequicksearchbox"));
        result.put("speechInstalled", installed("com.google.android.tts"));
        result.put("bellenoMicrophone", getPermissionState("microphone") == PermissionState.GRANTED ? "granted" : "denied");
        result.put("google", microphoneInfo("com.google.android.googlequicksearchbox"));
        result.put("speech", microphoneInfo("com.google.android.tts"));
        result.put("networkAvailable", hasNetwork());
        try {
            ComponentName provider = systemProvider();
            if (provider != null) result.put("provider", microphoneInfo(provider.getPackageName()));
        } catch (RuntimeException error) {
            Log.w("BelleNoSpeech", "Cannot inspect configured speech provider", error);
        }
        boolean onDevice = onDeviceAvailable();
        result.put("recognitionAvailable", systemAvailable());
        result.put("onDeviceAvailable", onDevice);
        // offlineReady starts equal to onDevice, while supportKnown and canDownload start false;
        // only the support probe may change them.
        result.put("offlineReady", onDevice);
        result.put("supportKnown", false);
        result.put("canDownload", false);
        // The probe needs the on-device engine, API 33 and a granted microphone; otherwise the
        // defaults are returned straight away.
        if (!onDevice || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("microphone") != PermissionState.GRANTED) {
            call.resolve(result);
            return;
        }
        // The probe resolves once, either from the support callback or from the timeout
        final boolean[] done = new boolean[] { false };
        final SpeechRecognizer[] probe = new SpeechRecognizer[] { null };
        final Runnable[] timeout = new Runnable[] { null };
        try {
            probe[0] = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
            final SpeechRecognizer owner = probe[0];
            timeout[0] = () -> runFinishProbe(done, owner, call, result);
            // If the support callback never arrives, the call resolves after 3.5 s with the
            // defaults.
            main.postDelayed(timeout[0], 3500);
            probe[0].checkRecognitionSupport(
                recognitionIntent(),
                getContext().getMainExecutor(),
                new SpeechSupportCallback(
                    this,
                    done,
                    timeout[0],
                    result,
                    probe[0],
                    call
                )
            );
        } catch (RuntimeException error) {
            Log.w("BelleNoSpeech", "Capability probe failed", error);
            // Resolves only if no other path has already done so, and reports offlineReady false
            // because support could not be checked.
            if (!done[0]) {
                done[0] = true;
                if (timeout[0] != null) main.removeCallbacks(timeout[0]);
                destroyProbe(probe[0]);
                result.put("offlineReady", false);
                call.resolve(result);
            }
        }
    }

    private void runOpenSetup(PluginCall call) {
        try {
            String target = call.getString("target", "settings");
            Intent intent;
            // "google" and "speech" open the store listing for one of the two speech app packages,
            // and the permission targets open that app's details page. For example,
            // "speech-permissions" opens the details page of the second package, and "microphone"
            // opens this app's own page.
            if (target.equals("google") || target.equals("speech")) {
                String packageName = target.equals("google")
                    ? "com.google.android.googlequicksearchbox"
                    : "com.google.android.tts";
                intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                );
            } else if (target.equals("microphone")
                || target.equals("google-permissions")
                || target.equals("speech-permissions")
            ) {
                String packageName = getContext().getPackageName();
                if (target.equals("google-permissions"))
                    packageName = "com.google.android.googlequicksearchbox";
                else if (target.equals("speech-permissions"))
                    packageName = "com.google.android.tts";
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName)
                );
            } else if (target.equals("provider-permissions")) {
                // The configured recognition service may be unset, which is reported as
                // SETUP_UNAVAILABLE rather than opening a wrong page.
                ComponentName provider = systemProvider();
                if (provider == null) {
                    call.reject(
                        "Chưa có dịch vụ mặc định. Hãy mở Cài đặt giọng nói và chọn dịch vụ nhận diện.",
                        "SETUP_UNAVAILABLE"
                    );
                    return;
                }
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + provider.getPackageName())
                );
            } else if (target.equals("network")) {
                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            } else {
                // A missing or unknown target opens voice input settings, falling back to general
                // settings when no activity handles them.
                intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
                if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                }
            }
            getActivity().startActivity(intent);
            call.resolve();
        } catch (RuntimeException error) {
            call.reject(
                "Không mở được trang thiết lập. Bạn có thể mở Cài đặt điện thoại hoặc dùng online.",
                "SETUP_UNAVAILABLE"
            );
        }
    }

    private void runStop(PluginCall call) {
        stopCurrent();
        // Resolves the stop request at once; the session's own start call is settled separately.
        call.resolve();
    }

    private void runCancel(PluginCall call) {
        // cancelCurrent() resolves the session's start call as cancelled, and this resolves the
        // cancel request itself.
        cancelCurrent();
        call.resolve();
    }

    private void runDestroy() {
        cancelCurrent();
        // Unlike pause or cancel, destroy also releases the download recognizer.
        if (downloadRecognizer != null) {
            downloadRecognizer.destroy();
            downloadRecognizer = null;
        }
    }

    private void runPause() {
        // Pausing a session cancels it; a permission call still waiting for the dialog is left in
        // place because this checks only activeCall.
        if (activeCall != null) cancelCurrent();
    }

    private void runRetry(PluginCall call) {
        // The restart goes ahead only if the posted call is still the active one, so a session
        // cancelled or failed after the retry was queued is not reopened.
        if (call != null && activeCall == call) startRecognizer();
    }

    private void runStopIfCurrent(SpeechRecognizer owner) {
        // Compares by identity with the recognizer the timer was armed for, ignoring deadlines
        // left over from a replaced engine.
        if (recognizer == owner) stopCurrent();
    }

    private void runNoSpeech() {
        // Ends the session by rejecting its start call with NO_SPEECH.
        fail("NO_SPEECH", "Chưa nhận được kết quả. Hãy thử nói lại hoặc chọn dùng online.");
    }

    private void runFinishProbe(
        boolean[] done,
        SpeechRecognizer owner,
        PluginCall call,
        JSObject result
    ) {
        // The timeout path of the probe: if the support callback already resolved, it does
        // nothing; otherwise it resolves with whatever result holds.
        if (done[0]) return;
        done[0] = true;
        destroyProbe(owner);
        call.resolve(result);
    }

    private void destroyProbe(SpeechRecognizer owner) {
        // A null probe means creation failed before assignment, so there is nothing to release.
        if (owner == null) return;
        try {
            owner.destroy();
        } catch (RuntimeException error) {
            Log.w("BelleNoSpeech", "Cannot close speech probe", error);
        }
    }

    private ComponentName systemProvider() {
        // Reads the secure setting naming the configured recognition service as a flattened
        // "package/class" component.
        String value = Settings.Secure.getString(
            getContext().getContentResolver(),
            "voice_recognition_service"
        );
        // Returns null when the setting is unset or has no "/" separator to parse.
        return value == null ? null : ComponentName.unflattenFromString(value);
    }

    // Reports installed, enabled and a microphone state of "not-requested", "granted", "denied",
    // "not-installed" or "unknown". For example, an app whose manifest lacks RECORD_AUDIO gives
    // {installed: true, enabled: true, microphone: "not-requested"}; on an unexpected error,
    // installed is left out.
    private JSObject microphoneInfo(String packageName) {
        JSObject result = new JSObject();
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                packageName,
                PackageManager.GET_PERMISSIONS
            );
            result.put("installed", true);
            result.put("enabled", info.applicationInfo != null && info.applicationInfo.enabled);
            boolean requested = false;
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.RECORD_AUDIO.equals(permission)) requested = true;
                }
            }
            result.put("microphone", !requested
                ? "not-requested"
                : manager.checkPermission(Manifest.permission.RECORD_AUDIO, packageName)
                == PackageManager.PERMISSION_GRANTED
                    ? "granted"
                    : "denied");
        } catch (PackageManager.NameNotFoundException error) {
            result.put("installed", false);
            result.put("microphone", "not-installed");
        } catch (RuntimeException error) {
            result.put("microphone", "unknown");
            Log.w("BelleNoSpeech", "Cannot inspect speech app permission", error);
        }
        return result;
    }

    // Accessors used by the recognition, support and network callbacks
    public static String firstTextFrom(BelleNoSpeechPlugin plugin, Bundle bundle) {
        // Goes through firstText(), so a null bundle or an empty list gives an empty string.
        return plugin.firstText(bundle);
    }

    public static boolean probeNetwork(BelleNoSpeechPlugin plugin) {
        return plugin.hasNetwork();
    }

    public static boolean containsVietnamese(BelleNoSpeechPlugin plugin, List<String> tags) {
        return plugin.hasVietnamese(tags);
    }

    public static void triggerRetry(BelleNoSpeechPlugin plugin) {
        // Runs retrySystem() directly, so the caller must already be on the main thread.
        plugin.retrySystem();
    }

    public static PluginCall getActiveCall(BelleNoSpeechPlugin plugin) {
        return plugin.activeCall;
    }

    public static Handler getMainHandler(BelleNoSpeechPlugin plugin) {
        return plugin.main;
    }

    public static boolean isNetworkObserved(BelleNoSpeechPlugin plugin) {
        return plugin.networkObserved;
    }

    public static SpeechRecognizer getRecognizer(BelleNoSpeechPlugin plugin) {
        return plugin.recognizer;
    }

    public static boolean isStopping(BelleNoSpeechPlugin plugin) {
        return plugin.stopping;
    }

    public static boolean isStrictEngine(BelleNoSpeechPlugin plugin) {
        return plugin.strictEngine;
    }

    public static boolean hasTriedSystem(BelleNoSpeechPlugin plugin) {
        return plugin.triedSystem;
    }

    public static void markNetworkObserved(BelleNoSpeechPlugin plugin) {
        plugin.networkObserved = true;
    }

    public static void resetState(BelleNoSpeechPlugin plugin) {
        // Releases everything without settling the active call, so a caller using it must resolve
        // or reject that call itself.
        plugin.cleanup();
    }

    public static void destroyProbeOf(BelleNoSpeechPlugin plugin, SpeechRecognizer owner) {
        plugin.destroyProbe(owner);
    }

    public static void emitState(BelleNoSpeechPlugin plugin, String state, String text) {
        plugin.emit(state, text);
    }

    public static void failWith(BelleNoSpeechPlugin plugin, String code, String message) {
        // Rejects the active call with the given code after cleanup; it does nothing beyond
        // cleanup when no session is active.
        plugin.fail(code, message);
    }

    // Steps posted to the main handler as SpeechTask and SpeechStepTask
    public static void retryRecognizer(BelleNoSpeechPlugin plugin, PluginCall call) {
        plugin.runRetry(call);
    }

    public static void reportCapabilities(BelleNoSpeechPlugin plugin, PluginCall call) {
        plugin.runCapabilities(call);
    }

    public static void openSetupPage(BelleNoSpeechPlugin plugin, PluginCall call) {
        plugin.runOpenSetup(call);
    }

    public static void beginCall(BelleNoSpeechPlugin plugin, PluginCall call) {
        // Must run on the main looper, because the busy check and the creation of the recognizer
        // rely on single-thread access.
        plugin.runBegin(call);
    }

    public static void downloadModelFrom(BelleNoSpeechPlugin plugin, PluginCall call) {
        plugin.runDownloadModel(call);
    }

    public static void cancelFromPost(BelleNoSpeechPlugin plugin, PluginCall call) {
        plugin.runCancel(call);
    }

    public static void stopFromPost(BelleNoSpeechPlugin plugin, PluginCall call) {
        plugin.runStop(call);
    }

    public static void cancelAndReleaseDownload(BelleNoSpeechPlugin plugin) {
        // Cancels any session or pending permission call and then releases the download
        // recognizer.
        plugin.runDestroy();
    }

    public static void cancelOnPause(BelleNoSpeechPlugin plugin) {
        plugin.runPause();
    }

    public static void failNoSpeech(BelleNoSpeechPlugin plugin) {
        // Ends the current session with NO_SPEECH through fail().
        plugin.runNoSpeech();
    }
}

/*
 * Drives the BelleNoSpeech Capacitor plugin as the page does. Each call posts a message through a
 * MessageHandler, drains every looper, and finds the reply among the scripts the recording web
 * view ran, matched by callback id. Robolectric shadows provide the speech recognizers, package
 * manager services and the permission dialog, so tests can fire recognizer callbacks, errors and
 * timeouts and check resolved text, error codes and speechState events. Each test starts a fresh
 * activity, and a counter keeps callback ids unique within it.
 */
package com.belleno.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import com.getcapacitor.MessageHandler;
import host.AppHost;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class BelleNoSpeechPluginTest {
    /**
     * Kept so tests can pause or destroy the activity.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private MessageHandler page;
    /**
     * Appended to method names so each callback id is distinct; addListener followed by start
     * gives addListener1 and start2.
     */
    private int calls;

    @Before
    public void startApp() {
        app = AppHost.start(new Intent(Intent.ACTION_MAIN));
        activity = app.get();
        // Built over the app's bridge and web view to post plugin calls the way the page would.
        page = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView(), null);
    }

    /** Calls BelleNoSpeech as the page does and returns the call's callback id. */
    private String call(String method, String options) {
        String id = method + (++calls);
        // The options text is inserted as it is, so it must already be a JSON object.
        page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"BelleNoSpeech\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Settling here puts any immediate reply into the scripts before call returns.
        settle();
        return id;
    }

    private static void settle() {
        // Idles every looper so background work runs, then the main looper again to pick up
        // results posted back to it.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page was last sent for a callback id, or null. */
    private String result(String id) {
        List<String> scripts = AppHost.page(activity).scripts;
        // Scans from the newest script, so a callback that got several replies yields its latest
        // one.
        for (int i = scripts.size() - 1; i >= 0; i--) if (scripts.get(i).contains("\"callbackId\":\"" + id + "\"")) return scripts.get(i);
        return null;
    }

    private void assertCode(String id, String code) {
        assertTrue(result(id), result(id).contains("\"code\":\"" + code + "\""));
    }

    private List<String> states(String listener) {
        List<String> states = new ArrayList<>();
        for (String script : AppHost.page(activity).scripts) {
            // Collects the first state value of each script sent to the listener's callback id, in
            // the order sent.
            Matcher state = Pattern.compile("\"state\":\"(\\w+)\"").matcher(script);
            if (script.contains("\"callbackId\":\"" + listener + "\"") && state.find()) states.add(state.group(1));
        }
        return states;
    }

    private void engines(boolean onDevice, boolean system) {
        // On-device availability is a shadow switch; the system engine counts as present when a
        // recognition service is registered in the package manager.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(onDevice);
        ComponentName service = new ComponentName("com.google.android.tts", "com.google.android.tts.Recognition");
        if (system) {
            shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        } else {
            shadowOf(activity.getPackageManager()).removeService(service);
        }
    }

    private static ShadowSpeechRecognizer recognizer() {
        // The shadow of the most recently created recognizer, so after a fallback or a new start
        // it is the new one.
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Wraps one text as the only recognition candidate, in the bundle shape that recognizer
     * results use.
     */
    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add(text);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, candidates);
        return results;
    }

    private void grantMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Answers the permission dialog that the app opened. */
    private void answerPermission(boolean granted) {
        // Takes the permission activity the app started for a result, checks that it asked only
        // for the microphone, and replies with the matching result. Granting first also updates
        // the shadow application, so later checks pass.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);
        if (granted) grantMicrophone();
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        settle();
    }

    @Test
    public void startListensOnDeviceAndResolvesTheTextWithStateEvents() {
        grantMicrophone();
        engines(true, true);
        // Registered first so speechState events go to this callback id.
        String listener = call("addListener", "{\"eventName\":\"speechState\"}");
        String start = call("start", "{\"sessionId\":\"s1\"}");
        // Recognition is requested in Vietnamese.
        assertEquals("vi-VN", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(heard("xin"));
        recognizer().triggerOnEndOfSpeech();
        // Spaces around the final text are trimmed in the resolved value.
        recognizer().triggerOnResults(heard(" xin chào "));
        settle();
        // Ready, partial and end of speech each send one state in order; the final result adds
        // none.
        assertEquals(List.of("ready", "partial", "processing"), states(listener));
        assertTrue(result(listener).contains("\"sessionId\":\"s1\""));
        String resolved = result(start);
        // Results from the on-device engine are marked offlineVerified.
        assertTrue(resolved, resolved.contains("{\"text\":\"xin chào\",\"offlineVerified\":true,\"engine\":\"on-device\"}"));
    }

    @Test
    public void microphoneIsAskedOnceBusyWhileAskedDeniedOrGranted() {
        // Without a microphone grant, the first start opens the permission dialog and stays
        // pending.
        engines(false, true);
        String first = call("start", "{}");
        // A second start while the dialog is open is rejected as BUSY and does not ask again.
        assertCode(call("start", "{}"), "BUSY");
        answerPermission(false);
        assertCode(first, "MIC_PERMISSION_DENIED");
        String second = call("start", "{}");
        answerPermission(true);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Reports a network as available to every callback the app registered before the result
        // arrives.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
        recognizer().triggerOnResults(heard("một"));
        settle();
        // A result from the system engine is not offlineVerified.
        assertTrue(result(second), result(second).contains("\"text\":\"một\",\"offlineVerified\":false,\"engine\":\"system\""));
    }

    @Test
    public void cancelWhileThePermissionIsPendingResolvesCancelled() {
        engines(true, true);
        // Cancel during the dialog resolves the start as cancelled at once, and a later grant
        // creates no recognizer.
        String start = call("start", "{}");
        String cancel = call("cancel", "{}");
        assertTrue(result(start).contains("\"data\":{\"cancelled\":true}"));
        assertTrue(result(cancel).contains("\"success\":true"));
        answerPermission(true);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void busyWhileASessionRunsAndOfflineUnavailableWithoutEngines() {
        grantMicrophone();
        engines(false, false);
        // With neither engine present, start fails at once.
        assertCode(call("start", "{}"), "OFFLINE_UNAVAILABLE");
        engines(false, true);
        String running = call("start", "{}");
        assertCode(call("start", "{}"), "BUSY");
        // The running session stays unresolved; only the extra start is rejected.
        assertNull(result(running));
    }

    @Test
    public void recognizerErrorsAndBlankTextMapToTheirCodes() {
        grantMicrophone();
        engines(false, true);
        // Parallel arrays: each recognizer error maps to the code at the same index.
        int[] errors = {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_NETWORK};
        String[] codes = {"MIC_PERMISSION_DENIED", "NO_SPEECH", "OFFLINE_UNAVAILABLE"};
        for (int i = 0; i < errors.length; i++) {
            String start = call("start", "{}");
            recognizer().triggerOnError(errors[i]);
            settle();
            assertCode(start, codes[i]);
        }
        String start = call("start", "{}");
        // Text made only of spaces counts as no speech.
        recognizer().triggerOnResults(heard("   "));
        settle();
        assertCode(start, "NO_SPEECH");
    }

    @Test
    public void onDeviceEngineFallsBackToTheSystemOneOnce() {
        grantMicrophone();
        engines(true, true);
        String listener = call("addListener", "{\"eventName\":\"speechState\"}");
        String start = call("start", "{}");
        ShadowSpeechRecognizer onDevice = recognizer();
        // A server error destroys the on-device recognizer, sends retrying and starts a second
        // recognizer; when that one also fails, the start ends with OFFLINE_UNAVAILABLE.
        onDevice.triggerOnError(SpeechRecognizer.ERROR_SERVER);
        settle();
        assertTrue(onDevice.isDestroyed());
        assertEquals(List.of("retrying"), states(listener));
        assertNotSame(onDevice, recognizer());
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER);
        settle();
        assertCode(start, "OFFLINE_UNAVAILABLE");
        // On a fresh start, a no-match error is reported directly as NO_SPEECH with no retry.
        start = call("start", "{}");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        settle();
        assertCode(start, "NO_SPEECH");
    }

    @Test
    public void listeningStopsAfter25sAndFailsNoSpeech5sLater() {
        grantMicrophone();
        engines(true, false);
        String listener = call("addListener", "{\"eventName\":\"speechState\"}");
        String start = call("start", "{}");
        // Nothing is sent before 25000 ms. At 25000 ms listening ends with processing, and with no
        // result the start fails NO_SPEECH at 30000 ms.
        AppHost.idle(24_999);
        assertTrue(states(listener).isEmpty());
        AppHost.idle(1);
        assertEquals(List.of("processing"), states(listener));
        AppHost.idle(4_999);
        assertNull(result(start));
        AppHost.idle(1);
        assertCode(start, "NO_SPEECH");
    }

    @Test
    public void stopKeepsTheResultAndCancelOrPauseResolveCancelled() {
        grantMicrophone();
        engines(true, false);
        String start = call("start", "{}");
        // Stop succeeds but keeps the session, so a later result still resolves the start.
        assertTrue(result(call("stop", "{}")).contains("\"success\":true"));
        recognizer().triggerOnResults(heard("xong"));
        settle();
        assertTrue(result(start).contains("\"text\":\"xong\""));
        start = call("start", "{}");
        // Cancel resolves the start as cancelled and destroys its recognizer.
        call("cancel", "{}");
        assertTrue(result(start).contains("\"data\":{\"cancelled\":true}"));
        assertTrue(recognizer().isDestroyed());
        start = call("start", "{}");
        // Pausing the activity also resolves the running start as cancelled.
        app.pause();
        settle();
        assertTrue(result(start).contains("\"data\":{\"cancelled\":true}"));
    }

    @Test
    public void capabilitiesProbeReportsSupportOrGivesUpAfter3500Ms() {
        grantMicrophone();
        engines(true, false);
        String probed = call("getCapabilities", "{}");
        // Vietnamese is supported on device, written here in a different case, but only English is
        // installed. So a download is possible and offline is not ready.
        recognizer().triggerSupportResult(new RecognitionSupport.Builder()
                .setSupportedOnDeviceLanguages(List.of("VI_vn")).setInstalledOnDeviceLanguages(List.of("en-US")).build());
        settle();
        assertTrue(result(probed), result(probed).contains("\"supportKnown\":true,\"canDownload\":true"));
        assertTrue(result(probed).contains("\"offlineReady\":false"));
        // The probe's recognizer is destroyed once it answers.
        assertTrue(recognizer().isDestroyed());
        String timedOut = call("getCapabilities", "{}");
        // With no answer, the probe replies at 3500 ms with offlineReady true, support unknown and
        // no download.
        AppHost.idle(3_499);
        assertNull(result(timedOut));
        AppHost.idle(1);
        assertTrue(result(timedOut).contains("\"offlineReady\":true,\"supportKnown\":false,\"canDownload\":false"));
        // A late error after the timeout sends nothing more, leaving exactly one reply for that
        // id.
        recognizer().triggerSupportError(SpeechRecognizer.ERROR_CLIENT);
        settle();
        assertEquals(1, AppHost.page(activity).scripts.stream().filter(s -> s.contains("\"callbackId\":\"" + timedOut + "\"")).count());
    }

    @Test
    public void openSetupOpensEachTargetOrRejectsWithoutAProvider() {
        // Each row holds the target name, the expected intent action, and the expected data string
        // or null.
        String[][] targets = {
            {"google", Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"},
            {"speech-permissions", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.google.android.tts"},
            {"microphone", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.belleno.app"},
            {"network", Settings.ACTION_WIRELESS_SETTINGS, null},
            {"other", Settings.ACTION_SETTINGS, null}};
        for (String[] target : targets) {
            assertTrue(result(call("openSetup", "{\"target\":\"" + target[0] + "\"}")).contains("\"success\":true"));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(target[1], opened.getAction());
            assertEquals(target[2], opened.getDataString());
        }
        // Unset, the voice_recognition_service secure setting makes provider-permissions reject;
        // once it names a component, that component's package becomes the data.
        assertCode(call("openSetup", "{\"target\":\"provider-permissions\"}"), "SETUP_UNAVAILABLE");
        Settings.Secure.putString(activity.getContentResolver(), "voice_recognition_service", "com.example.voice/.Service");
        call("openSetup", "{\"target\":\"provider-permissions\"}");
        assertEquals("package:com.example.voice", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadModelNeedsOnDeviceAndDestroyReleasesItsRecognizer() {
        engines(false, true);
        // A model download needs on-device recognition.
        assertCode(call("downloadModel", "{}"), "DOWNLOAD_UNAVAILABLE");
        engines(true, true);
        assertTrue(result(call("downloadModel", "{}")).contains("\"success\":true"));
        ShadowSpeechRecognizer download = recognizer();
        // The model is requested for Vietnamese.
        assertEquals("vi-VN", download.getLatestModelDownloadIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Taking the activity through pause, stop and destroy releases the download recognizer.
        app.pause().stop().destroy();
        settle();
        assertTrue(download.isDestroyed());
    }

    @Test
    public void supportAppsReportWhichSpeechAppsAreInstalled() {
        PackageInfo speech = new PackageInfo();
        speech.packageName = "com.google.android.tts";
        // Only the speech package is installed, so only speechInstalled is true.
        shadowOf(activity.getPackageManager()).installPackage(speech);
        assertTrue(result(call("getSupportApps", "{}")).contains("{\"googleInstalled\":false,\"speechInstalled\":true}"));
    }
}

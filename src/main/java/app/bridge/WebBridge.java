/*
 * Exposes methods to the web view's JavaScript through @JavascriptInterface. A pending deep link
 * is handed over and then cleared. The other two methods use the activity field as their Context,
 * so it must be set first: one derives a formatted device identifier from the Android ID, and the
 * other stores widget JSON in private preferences and posts a follow-up task to the main looper.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.belleno.app.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import tasks.IndexedTask;

public final class WebBridge {
    public MainActivity activity;

    /**
     * Static and volatile, so a link stored on one thread is visible to the thread that reads it.
     */
    public static volatile String pendingDeepLink = null;

    @JavascriptInterface
    public String getPendingDeepLink() {
        final String link = pendingDeepLink;
        // Cleared after reading, so a second call with no new link stored returns an empty string.
        pendingDeepLink = null;
        return link != null ? link : "";
    }

    @JavascriptInterface
    public String getStableDeviceId() {
        final Context context = activity;
        try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.trim().isEmpty()) {
                return "";
            }
            // The package name is hashed together with the Android ID, so the same device yields a
            // different identifier under another package name.
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + "|" + androidId).getBytes(StandardCharsets.UTF_8));
            final char[] alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
            final StringBuilder encoded = new StringBuilder(16);
            int bits = 0;
            int bitCount = 0;
            // Base32-encode the first digest bytes, five bits per character.
            for (int i = 0; encoded.length() < 16; ) {
                // A byte is pulled only when fewer than five bits are buffered, so 16 characters
                // consume 80 bits, the first 10 of the 32 digest bytes. The 32-symbol alphabet
                // leaves out I, O, 0 and 1.
                if (bitCount < 5) {
                    bits = (bits << 8) | (digest[i++] & 0xff);
                    bitCount += 8;
                }
                encoded.append(alphabet[(bits >> (bitCount - 5)) & 31]);
                bitCount -= 5;
            }
            final String part = encoded.toString();
            // The 16 characters are split into four groups of four after a fixed prefix, giving
            // the form FF-XXXX-XXXX-XXXX-XXXX.
            return "FF-" + part.substring(0, 4) + "-" + part.substring(4, 8) + "-" + part.substring(8, 12) + "-" + part.substring(12, 16);
        } catch (final Exception ignored) {
            // Any failure, including a NullPointerException from an unset activity, returns the
            // same empty string as a missing Android ID.
            return "";
        }
    }

    @JavascriptInterface
    public void updateWidgetData(String json) {
        try {
            SharedPreferences prefs =
                    activity.getSharedPreferences("BelleNoWidgetPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("widget_data_json", json);
            // apply updates the in-memory preferences immediately and writes to disk
            // asynchronously, so the posted task sees the new JSON when it reads these
            // preferences.
            editor.apply();

            // Posting to the main looper runs the follow-up there rather than on the thread that
            // invoked this bridge method.
            new Handler(Looper.getMainLooper()).post(new IndexedTask(10, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.belleno.app.MainActivity;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app on the Android host as the launcher or a link does, and reads its page. */
public final class AppHost {
    private AppHost() {}

    public static ActivityController<MainActivity> start(Intent launch) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    public static ShadowRecordingWebView page(MainActivity activity) {
        return Shadow.extract(activity.getBridge().getWebView());
    }

    /** The 'belleno_deep_link' scripts run in the page so far. */
    public static long deepLinkScripts(MainActivity activity) {
        return page(activity).scripts.stream().filter(s -> s.contains("'belleno_deep_link'")).count();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

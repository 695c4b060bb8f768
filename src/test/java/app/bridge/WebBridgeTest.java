/*
 * Checks the bridge object the app registers on its web view as BelleNoWidgetBridge. It hands out
 * a launch deep link only once, derives a formatted device id from the Android id, and redraws
 * placed widgets on the main looper when widget data arrives from another thread.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;
import com.belleno.app.BelleNoWidget4x1Provider;
import com.belleno.app.BelleNoWidget4x2Provider;
import com.belleno.app.MainActivity;
import com.belleno.app.R;
import host.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Reads the bridge from the JavaScript interfaces that the recording web view collected.
     */
    private static WebBridge pageBridge(MainActivity activity) {
        return (WebBridge) AppHost.page(activity).interfaces.get("BelleNoWidgetBridge");
    }

    @Test
    public void pendingDeepLinkIsHandedOutOnce() {
        WebBridge bridge = pageBridge(AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("belleno://app/open?action=voice"))).get());
        // The first call returns the link's query as JSON and clears it, so the second call gets
        // an empty string.
        assertEquals("{\"action\":\"voice\"}", bridge.getPendingDeepLink());
        assertEquals("", bridge.getPendingDeepLink());
    }

    @Test
    public void deviceIdHasItsFormPerAndroidIdAndIsEmptyWithoutOne() {
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        WebBridge bridge = pageBridge(activity);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = bridge.getStableDeviceId();
        assertTrue(id, id.matches("FF(-[A-HJ-NP-Z2-9]{4}){4}"));
        assertEquals(id, bridge.getStableDeviceId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549d");
        assertNotEquals(id, bridge.getStableDeviceId());
        // A blank Android id gives an empty device id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        assertEquals("", bridge.getStableDeviceId());
    }

    @Test
    public void updateWidgetDataRedrawsThePlacedWidgetsOnTheMainThread() throws Exception {
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int small = widgets.createWidget(BelleNoWidget4x1Provider.class, R.layout.widget_belleno_4x1);
        int large = widgets.createWidget(BelleNoWidget4x2Provider.class, R.layout.widget_belleno_4x2);
        // The call runs off the main thread; join and then idle let the posted redraw run before
        // the views are read.
        Thread page = new Thread(() -> pageBridge(activity).updateWidgetData(
                "{\"totalBalance\":1234567,\"accounts\":[{\"id\":\"a\",\"name\":\"Ví\",\"balance\":42}]}"));
        page.start();
        page.join();
        AppHost.idle(0);
        // 1234567 is shown with comma grouping and the currency sign, and the first account fills
        // the 4x2 widget's first value slot.
        assertEquals("1,234,567 ₫", ((TextView) widgets.getViewFor(small).findViewById(R.id.widget_balance_text)).getText().toString());
        assertEquals("42 ₫", ((TextView) widgets.getViewFor(large).findViewById(R.id.acc_val_1)).getText().toString());
    }
}

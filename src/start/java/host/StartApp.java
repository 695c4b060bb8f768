package host;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.bridge.WebBridge;
import com.belleno.app.BelleNoWidget4x1Provider;
import com.belleno.app.BelleNoWidget4x2Provider;
import com.belleno.app.MainActivity;
import com.belleno.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on Robolectric, the Android host: MainActivity with -Dbelleno.uri as its launch
 * intent (a plain launch without it), then prints the app's log, the JavaScript interfaces on its
 * web view and the scripts it runs in the page over 2 seconds. -Dbelleno.widgets=true places one
 * 4x1 and one 4x2 widget and prints the text of their views, after handing -Dbelleno.widgetData
 * (JSON), when given, to the page bridge's updateWidgetData.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        String uri = System.getProperty("belleno.uri", "");
        Intent launch = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        MainActivity activity = AppHost.start(launch).get();
        ShadowRecordingWebView page = AppHost.page(activity);
        System.out.println("== JavaScript interfaces: " + page.interfaces.keySet());
        int shown = 0;
        for (int ms = 0; ms <= 2000; ms += 100) {
            AppHost.idle(ms == 0 ? 0 : 100);
            for (; shown < page.scripts.size(); shown++) {
                System.out.println("== script at " + ms + " ms: " + page.scripts.get(shown));
            }
        }
        if (!Boolean.getBoolean("belleno.widgets")) return;
        String data = System.getProperty("belleno.widgetData", "");
        if (!data.isEmpty()) {
            ((WebBridge) page.interfaces.get("BelleNoWidgetBridge")).updateWidgetData(data);
            AppHost.idle(0);
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        System.out.println("== widget 4x1");
        print(widgets.getViewFor(widgets.createWidget(BelleNoWidget4x1Provider.class, R.layout.widget_belleno_4x1)), "");
        System.out.println("== widget 4x2");
        print(widgets.getViewFor(widgets.createWidget(BelleNoWidget4x2Provider.class, R.layout.widget_belleno_4x2)), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}

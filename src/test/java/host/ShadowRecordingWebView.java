/*
 * Replaces Robolectric's WebView shadow and records every script run and every interface added,
 * then passes each call to ShadowWebView so its normal handling still runs.
 */
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script run in the page and every interface added to it. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    /**
     * Scripts in call order; tests count and search these.
     */
    public final List<String> scripts = new ArrayList<>();
    /**
     * Keyed by interface name; adding the same name again replaces the earlier object.
     */
    public final Map<String, Object> interfaces = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
        super.addJavascriptInterface(object, name);
    }
}

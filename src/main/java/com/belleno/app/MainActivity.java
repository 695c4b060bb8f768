/*
 * Capacitor main activity that turns widget launch intents into a JSON deep link for the web view,
 * keeps the web view clear of the status bar and cutout, and refreshes the home-screen widgets.
 * onCreate registers BelleNoSpeechPlugin, lets the bridge start, sets the inset listener, exposes
 * a WebBridge to page scripts and then parses the launch intent. onNewIntent parses later intents
 * the same way. handleWidgetDeepLink builds the JSON, stores it in WebBridge.pendingDeepLink and
 * schedules ActivityTask runs on the main thread. onResume refreshes every placed widget of both
 * providers.
 */
package com.belleno.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import app.bridge.ActivityTask;
import app.bridge.WebBridge;

public class MainActivity extends BridgeActivity {
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Does nothing when the bridge or its web view is missing. Otherwise it queues ActivityTask
     * kind 0 on the UI thread, so it may be called from any thread.
     */
    private void dispatchDeepLinkEvent(String deepLinkJson) {
        if (this.bridge != null && this.bridge.getWebView() != null) {
            runOnUiThread(new ActivityTask(this, deepLinkJson, 0));
        }
    }

    /**
     * Puts the JSON text straight into the script as a JavaScript object literal, so deepLinkJson
     * must be valid JSON, as JSONObject.toString produces in handleWidgetDeepLink. The script's
     * own try/catch swallows page-side errors, and Java exceptions such as a missing web view are
     * ignored.
     */
    public static void dispatchDeepLinkJs(MainActivity activity, String deepLinkJson) {
        try {
            StringBuilder js = new StringBuilder();
            js.append("try { window.dispatchEvent(new CustomEvent('belleno_deep_link', { detail: ");
            js.append(deepLinkJson);
            js.append(" }));} catch(e){}");
            // WebView.evaluateJavascript must run on the UI thread. The null callback discards the
            // script's result.
            activity.bridge.getWebView().evaluateJavascript(js.toString(), null);
        } catch (Exception e) {
            // Ignore
        }
    }

    public static void dispatchWidgetDeepLinkNow(MainActivity activity, String deepLinkJson) {
        activity.dispatchDeepLinkEvent(deepLinkJson);
    }

    /**
     * Takes the same immediate path as dispatchWidgetDeepLinkNow, through dispatchDeepLinkEvent.
     */
    public static void dispatchWidgetDeepLinkLater(MainActivity activity, String deepLinkJson) {
        activity.dispatchDeepLinkEvent(deepLinkJson);
    }

    /**
     * Collects widget deep link parameters from intent extras or a belleno:// URI
     * and forwards them to the web app.
     */
    private void handleWidgetDeepLink(Intent intent) {
        // Intent extras take priority. The belleno URI only fills values that are still null.
        if (intent == null) return;
        String action = intent.hasExtra("action") ? intent.getStringExtra("action") : null;
        String cat = null;
        // When both extras exist, "cat" wins over "categoryId". In the same way, "acc" wins over
        // "accountId" below.
        if (intent.hasExtra("cat")) cat = intent.getStringExtra("cat");
        else if (intent.hasExtra("categoryId")) cat = intent.getStringExtra("categoryId");
        String catName = intent.hasExtra("catName") ? intent.getStringExtra("catName") : null;
        String acc = null;
        if (intent.hasExtra("acc")) acc = intent.getStringExtra("acc");
        else if (intent.hasExtra("accountId")) acc = intent.getStringExtra("accountId");
        String accName = intent.hasExtra("accName") ? intent.getStringExtra("accName") : null;
        
        Uri data = intent.getData();
        // The scheme check ignores case, so "BELLENO" matches too.
        if (data != null && "belleno".equalsIgnoreCase(data.getScheme())) {
            try {
                if (action == null) action = data.getQueryParameter("action");
                if (cat == null) {
                    cat = data.getQueryParameter("cat");
                    if (cat == null) cat = data.getQueryParameter("categoryId");
                }
                if (catName == null) catName = data.getQueryParameter("catName");
                if (acc == null) {
                    acc = data.getQueryParameter("acc");
                    if (acc == null) acc = data.getQueryParameter("accountId");
                }
                if (accName == null) accName = data.getQueryParameter("accName");
                if (action == null && data.getHost() != null) {
                    String host = data.getHost();
                    if (host.contains("action=")) {
                        String[] parts = host.split("&");
                        for (String p : parts) {
                            if (p.startsWith("action=")) action = p.substring("action=".length());
                            else if (p.startsWith("cat=")) cat = p.substring("cat=".length());
                            else if (p.startsWith("categoryId=")) cat = p.substring("categoryId=".length());
                            else if (p.startsWith("catName=")) catName = Uri.decode(p.substring("catName=".length()));
                            else if (p.startsWith("acc=")) acc = p.substring("acc=".length());
                            else if (p.startsWith("accountId=")) acc = p.substring("accountId=".length());
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        // A missing or blank action ends the method here, and nothing is stored or dispatched.
        if (action != null && !action.trim().isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                json.put("action", action);
                // Category and account ids are written under both their short and long keys, so
                // the web side can read either name.
                if (cat != null) { json.put("cat", cat); json.put("categoryId", cat); }
                if (catName != null) json.put("catName", catName);
                if (acc != null) { json.put("acc", acc); json.put("accountId", acc); }
                if (accName != null) json.put("accName", accName);
                
                String deepLinkJson = json.toString();
                WebBridge.pendingDeepLink = deepLinkJson;
                
                // Three deliveries follow: ActivityTask kind 0 now through dispatchDeepLinkEvent,
                // then kinds 1 and 2 on the main looper after 800 and 1600 ms. The delayed tasks
                // are posted even without a bridge, and they keep this activity referenced until
                // they run.
                dispatchDeepLinkEvent(deepLinkJson);
                
                new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(this, deepLinkJson, 1), 800);
                
                new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(this, deepLinkJson, 2), 1600);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the plugin before calling super.onCreate()
        registerPlugin(BelleNoSpeechPlugin.class);

        // BridgeActivity builds the bridge here with the plugins registered so far, which is why
        // registerPlugin must come first. Every later this.bridge use depends on this call.
        super.onCreate(savedInstanceState);

        // Route window insets to the web view's margins
        try {
            // Lets the window draw under the system bars, so the status bar and cutout space must
            // be applied by hand as web view margins.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            if (this.bridge != null && this.bridge.getWebView() != null) {
                View webView = this.bridge.getWebView();
                OnApplyWindowInsetsListener listener = MainActivity::applyWindowInsets;
                ViewCompat.setOnApplyWindowInsetsListener(webView, listener);
                // Asks for an insets pass right away, so the margins are set without waiting for a
                // system change.
                ViewCompat.requestApplyInsets(webView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Add the JavaScript interface for widget actions
        try {
            if (this.bridge != null && this.bridge.getWebView() != null) {
                WebBridge bridge = new WebBridge();
                bridge.activity = this;
                // Page scripts reach this object as window.BelleNoWidgetBridge. It keeps a
                // reference to this activity.
                this.bridge.getWebView().addJavascriptInterface(bridge, "BelleNoWidgetBridge");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Handle any widget deep link parameters passed during activity creation
        try {
            // Covers cold starts from a widget. Exceptions are only logged, so onCreate still
            // completes.
            handleWidgetDeepLink(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Calling setIntent after super makes later getIntent calls return this intent instead of
        // the launch one.
        super.onNewIntent(intent);
        // Save the new intent
        setIntent(intent);
        // Handle widget deep link parameters from new intents
        handleWidgetDeepLink(intent);
    }

    /**
     * Redraws every placed 4x2 and 4x1 widget by id. One catch covers both loops, so an exception
     * in a 4x2 update also skips all 4x1 updates, and nothing is logged.
     */
    public void refreshNativeWidgets() {
        try {
            android.appwidget.AppWidgetManager appWidgetManager = android.appwidget.AppWidgetManager.getInstance(this);
            
            // Update Widget 4x2
            android.content.ComponentName name4x2 = new android.content.ComponentName(this, BelleNoWidget4x2Provider.class);
            int[] ids4x2 = appWidgetManager.getAppWidgetIds(name4x2);
            if (ids4x2 != null && ids4x2.length > 0) {
                for (int id : ids4x2) {
                    BelleNoWidget4x2Provider.updateWidget(this, appWidgetManager, id);
                }
            }
            
            // Update Widget 4x1
            android.content.ComponentName name4x1 = new android.content.ComponentName(this, BelleNoWidget4x1Provider.class);
            int[] ids4x1 = appWidgetManager.getAppWidgetIds(name4x1);
            if (ids4x1 != null && ids4x1.length > 0) {
                for (int id : ids4x1) {
                    BelleNoWidget4x1Provider.updateWidget(this, appWidgetManager, id);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh all native widgets whenever the user returns to the app
        refreshNativeWidgets();
    }

    /**
     * Applies the insets as left, top and right margins of a view.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // The combined types give, per side, an inset that covers both. For example, a 24 px
        // status bar plus an 80 px left cutout gives left 80 and top 24.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
        // Views whose layout params lack margins are left unchanged.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Params are reset only when a margin differs, because setLayoutParams requests a new
            // layout. The bottom margin is always set to 0.
            if (mlp.leftMargin != bars.left || mlp.topMargin != bars.top || mlp.rightMargin != bars.right) {
                mlp.setMargins(bars.left, bars.top, bars.right, 0);
                view.setLayoutParams(mlp);
            }
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}

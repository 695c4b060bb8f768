/*
 * Robolectric tests that launch MainActivity through AppHost and check what reaches the page: the
 * speech plugin and widget bridge, web view margins taken from window insets, the deep-link JSON
 * stored in the static WebBridge.pendingDeepLink, when the deep-link script is sent, and widget
 * redraws on resume. The pending link is static and outlives each launch, so tests that read it
 * first set it to null. Scripts and interfaces are read from the ShadowRecordingWebView that
 * AppHost.page extracts.
 */
package com.belleno.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import app.bridge.WebBridge;
import host.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clears the link before launching, so a launch that stores nothing fails on parsing instead
     * of reading a link left by an earlier test.
     */
    private static JSONObject pendingLinkAfterLaunch(Intent launch) throws Exception {
        WebBridge.pendingDeepLink = null;
        AppHost.start(launch);
        return new JSONObject(WebBridge.pendingDeepLink);
    }

    @Test
    public void startRegistersPluginAndBridgeAndSetsMarginsFromInsets() {
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(activity.getBridge().getPlugin("BelleNoSpeech").getInstance() instanceof BelleNoSpeechPlugin);
        assertSame(activity, ((WebBridge) AppHost.page(activity).interfaces.get("BelleNoWidgetBridge")).activity);
        View webView = activity.getBridge().getWebView();
        // Status bar gives top 40 and the cutout gives left 12, right 8 and bottom 30, but the
        // expected margins are 12, 40, 8, 0: the sides and top are applied and the cutout's bottom
        // is not.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 40, 0, 0))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(12, 0, 8, 30)).build());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertArrayEquals(new int[] {12, 40, 8, 0},
                new int[] {margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin});
    }

    @Test
    public void deepLinkIsStoredAndSentAtOnceAt800AndAt1600Ms() throws Exception {
        WebBridge.pendingDeepLink = null;
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("belleno://app/open?action=quick_add&cat=c1&catName=C%C3%A0%20ph%C3%AA"))).get();
        JSONObject link = new JSONObject(WebBridge.pendingDeepLink);
        assertEquals("quick_add", link.getString("action"));
        // The query gives the category as cat=c1, and the stored JSON holds it under categoryId.
        assertEquals("c1", link.getString("categoryId"));
        assertEquals("Cà phê", link.getString("catName"));
        // The first script sent at launch embeds the exact stored JSON text.
        assertTrue(AppHost.page(activity).scripts.stream().anyMatch(s -> s.contains(WebBridge.pendingDeepLink)));
        long sent = AppHost.deepLinkScripts(activity);
        assertTrue(sent > 0);
        // After launch, time runs 700, 900, 1500 and 1700 ms. Only the 200 ms steps cross 800 and
        // 1600, so only those add a script. The final 5000 ms adds none.
        for (long millis : new long[] {700, 200, 600, 200}) {
            AppHost.idle(millis);
            long now = AppHost.deepLinkScripts(activity);
            assertEquals(millis == 200, now > sent);
            sent = now;
        }
        AppHost.idle(5000);
        assertEquals(sent, AppHost.deepLinkScripts(activity));
    }

    @Test
    public void extrasWinOverUriAndCatOverCategoryId() throws Exception {
        // The extras and the URI both give action, category and account. The extras must win, and
        // cat=e1 must beat categoryId=e0. accName comes only from the URI, so it is kept.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("belleno://app/open?action=scan&cat=u1&acc=u2&accName=Uri"))
                .putExtra("action", "quick_add").putExtra("categoryId", "e0").putExtra("cat", "e1")
                .putExtra("accountId", "e2").putExtra("catName", "Ăn uống");
        JSONObject link = pendingLinkAfterLaunch(launch);
        assertEquals("quick_add", link.getString("action"));
        assertEquals("e1", link.getString("cat"));
        assertEquals("e2", link.getString("acc"));
        assertEquals("Ăn uống", link.getString("catName"));
        assertEquals("Uri", link.getString("accName"));
        // A categoryId in the query is read back as cat, and a link with host "open" and no path
        // is still parsed.
        link = pendingLinkAfterLaunch(new Intent(Intent.ACTION_VIEW, Uri.parse("belleno://open?action=voice&categoryId=q1")));
        assertEquals("q1", link.getString("cat"));
    }

    @Test
    public void pairsInTheHostAreReadWhenTheQueryHasNoAction() throws Exception {
        // The scheme is upper case and there is no query, so the pairs are read from the
        // authority. cat=c2 wins over categoryId=c0.
        JSONObject link = pendingLinkAfterLaunch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("BELLENO://action=quick_add&categoryId=c0&cat=c2&catName=Tr%C3%A0&accountId=a1")));
        assertEquals("quick_add", link.getString("action"));
        assertEquals("c2", link.getString("cat"));
        assertEquals("Trà", link.getString("catName"));
        assertEquals("a1", link.getString("accountId"));
    }

    @Test
    public void withoutActionNothingIsStoredOrSentAndNewIntentsAreHandled() {
        WebBridge.pendingDeepLink = null;
        // The action extra is only a space and the URI has none, so the launch counts as having no
        // action.
        ActivityController<MainActivity> app = AppHost.start(
                new Intent(Intent.ACTION_VIEW, Uri.parse("belleno://app/open?cat=c1")).putExtra("action", " "));
        AppHost.idle(2000);
        assertNull(WebBridge.pendingDeepLink);
        assertEquals(0, AppHost.deepLinkScripts(app.get()));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("belleno://app/open?action=scan")));
        // The exact string shows that only the given key is stored.
        assertEquals("{\"action\":\"scan\"}", WebBridge.pendingDeepLink);
        assertTrue(AppHost.deepLinkScripts(app.get()) > 0);
    }

    @Test
    public void placedWidgetsAreRedrawnWhenTheAppResumes() {
        ActivityController<MainActivity> app = AppHost.start(new Intent(Intent.ACTION_MAIN));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.get()));
        int id = widgets.createWidget(BelleNoWidget4x1Provider.class, R.layout.widget_belleno_4x1);
        // commit writes at once, so the data is in place before the resume that redraws the
        // widget.
        app.get().getSharedPreferences("BelleNoWidgetPrefs", Context.MODE_PRIVATE).edit()
                .putString("widget_data_json", "{\"totalBalance\":1500}").commit();
        app.pause().resume();
        assertEquals("1,500 ₫", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_balance_text)).getText().toString());
    }
}

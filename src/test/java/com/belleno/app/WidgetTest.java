/*
 * Robolectric tests that place the 4x1 balance widget and the 4x2 accounts widget and read what
 * they draw. Each widget reads its JSON from the widget_data_json key in BelleNoWidgetPrefs. The
 * tests check number formatting, masking, theme colour, default data when the JSON is blank, bad
 * or empty, and the MainActivity intent that each clickable view starts. place writes the JSON
 * before creating the widget so that the first draw sees it, text reads a drawn label, and click
 * takes the intent that a tap started.
 */
package com.belleno.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private View place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, String json) {
        // A null json leaves whatever an earlier place call stored.
        if (json != null) {
            app.getSharedPreferences("BelleNoWidgetPrefs", Context.MODE_PRIVATE).edit().putString("widget_data_json", json).commit();
        }
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Intent click(View widget, int id) {
        // performClick returns true only when a click listener is attached, so a view with no link
        // fails here. getNextStartedActivity then takes that intent off the queue, so each click
        // is checked against its own intent.
        assertTrue(widget.findViewById(id).performClick());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void balanceWidgetShowsTotalAndOpensTheAppWithEachLink() {
        // The balance 2500000.4 is drawn as "2,500,000 ₫": the fraction is dropped and thousands
        // are split by commas.
        View widget = place(BelleNoWidget4x1Provider.class, R.layout.widget_belleno_4x1, "{\"totalBalance\":2500000.4}");
        assertEquals("2,500,000 ₫", text(widget, R.id.widget_balance_text));
        assertEquals("voice", click(widget, R.id.widget_btn_voice).getStringExtra("action"));
        // Scan is checked as a data URI, while voice and add are checked as an action extra.
        assertEquals("belleno://app/open?action=scan", click(widget, R.id.widget_btn_scan).getDataString());
        assertEquals("add", click(widget, R.id.widget_btn_add).getStringExtra("action"));
        // Tapping the balance opens the app plainly, with no data and no extras.
        Intent open = click(widget, R.id.widget_balance_container);
        assertNull(open.getData());
        assertNull(open.getExtras());
    }

    @Test
    public void balanceIsMaskedWhenHiddenAndZeroWithoutOrWithBadData() {
        // hideBalance masks even a set balance of 9. Unparsable JSON falls back to 0.
        assertEquals("****** ₫", text(place(BelleNoWidget4x1Provider.class, R.layout.widget_belleno_4x1,
                "{\"totalBalance\":9,\"hideBalance\":true}"), R.id.widget_balance_text));
        assertEquals("0 ₫", text(place(BelleNoWidget4x1Provider.class, R.layout.widget_belleno_4x1, "not json"), R.id.widget_balance_text));
    }

    @Test
    public void accountsWidgetShowsCardsAndCategoriesWithQuickAddLinks() {
        // The id "a&1" checks encoding: the URI must escape it as %26, while the extras keep it
        // raw. There are two categories, so the third category button must be hidden.
        View widget = place(BelleNoWidget4x2Provider.class, R.layout.widget_belleno_4x2, "{\"theme\":\"dark\",\"accounts\":["
                + "{\"id\":\"a&1\",\"name\":\"Ví MoMo\",\"balance\":120000},{\"id\":\"a2\",\"name\":\"Vietcombank\",\"balance\":5},"
                + "{\"id\":\"a3\",\"name\":\"Thẻ Visa\"},{\"id\":\"a4\",\"name\":\"Tiết kiệm\"},{\"id\":\"a5\",\"name\":\"Năm\"}],"
                + "\"quickCategories\":[{\"id\":\"c1\",\"name\":\"Cà phê sáng\"},{\"id\":\"c2\",\"name\":\"Grab\"}]}");
        // The dark theme turns the title text white.
        assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.widget_title_text)).getCurrentTextColor());
        assertEquals("Ví MoMo|👛|120,000 ₫", text(widget, R.id.acc_name_1) + "|" + text(widget, R.id.acc_icon_1) + "|" + text(widget, R.id.acc_val_1));
        assertEquals("💳 💰", text(widget, R.id.acc_icon_3) + " " + text(widget, R.id.acc_icon_4));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.acc_card_4).getVisibility());
        assertEquals("☕ 🚕", text(widget, R.id.cat_icon_1) + " " + text(widget, R.id.cat_icon_2));
        assertEquals(View.GONE, widget.findViewById(R.id.cat_btn_3).getVisibility());
        Intent account = click(widget, R.id.acc_card_1);
        assertEquals("belleno://app/open?action=quick_add&acc=a%261", account.getDataString());
        assertEquals("a&1|a&1|Ví MoMo", account.getStringExtra("acc") + "|" + account.getStringExtra("accountId") + "|" + account.getStringExtra("accName"));
        Intent category = click(widget, R.id.cat_btn_1);
        assertEquals("quick_add|c1|c1|Cà phê sáng", category.getStringExtra("action") + "|" + category.getStringExtra("cat")
                + "|" + category.getStringExtra("categoryId") + "|" + category.getStringExtra("catName"));
        assertEquals("scan", click(widget, R.id.btn_scan_4x2).getStringExtra("action"));
        assertEquals("voice", click(widget, R.id.btn_voice_4x2).getStringExtra("action"));
        assertNull(click(widget, R.id.widget_header_left).getData());
    }

    @Test
    public void accountsWidgetFallsBackToDefaultsAndHidesOnlyBadEntries() {
        // A blank value makes the widget use defaults: a dark title colour on the light theme, two
        // default accounts (card 3 hidden) and at least six default categories.
        View widget = place(BelleNoWidget4x2Provider.class, R.layout.widget_belleno_4x2, " ");
        assertEquals(Color.parseColor("#0F172A"), ((TextView) widget.findViewById(R.id.widget_title_text)).getCurrentTextColor());
        assertEquals("Tiền mặt 0 ₫ Tài khoản", text(widget, R.id.acc_name_1) + " " + text(widget, R.id.acc_val_1) + " " + text(widget, R.id.acc_name_2));
        assertEquals(View.GONE, widget.findViewById(R.id.acc_card_3).getVisibility());
        assertEquals("Xăng xe ⛽", text(widget, R.id.cat_name_4) + " " + text(widget, R.id.cat_icon_4));
        assertEquals("Điện thoại 📱", text(widget, R.id.cat_name_6) + " " + text(widget, R.id.cat_icon_6));
        // The entry 7 is not an object, so card 1 is hidden, while the id-less account still fills
        // card 2 with a masked balance. An empty category list hides the buttons instead of
        // falling back to the defaults.
        widget = place(BelleNoWidget4x2Provider.class, R.layout.widget_belleno_4x2,
                "{\"hideBalance\":true,\"accounts\":[7,{\"name\":\"Tiền\"}],\"quickCategories\":[]}");
        assertEquals(View.GONE, widget.findViewById(R.id.acc_card_1).getVisibility());
        assertEquals("****** ₫", text(widget, R.id.acc_val_2));
        assertEquals(View.GONE, widget.findViewById(R.id.cat_btn_1).getVisibility());
    }
}

/*
 * Renders a larger home-screen widget with a themed header, up to four account cards and up to six
 * quick-category chips, each opening MainActivity with a deep-link URI and matching extras.
 * onUpdate passes each id to updateWidget, which reads the same preference string as the 4x1
 * widget and substitutes built-in lists when the arrays are absent. It then applies light or dark
 * colours, fills the fixed slots and hides unused ones before pushing the RemoteViews. accountIcon
 * and categoryIcon choose an emoji by substring matching on the lowercased name.
 */
package com.belleno.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class BelleNoWidget4x2Provider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    // Mapping tên tài khoản sang Emoji tương ứng
    public static String accountIcon(String name) {
        // A null name throws NullPointerException here; updateWidget always passes a non-null
        // string obtained through optString.
        String n = name.toLowerCase();
        // Checks run top to bottom and the first match wins. For example, "Thẻ tín dụng VPBank"
        // lowercases to contain "vpbank" and returns 🏦 on the next line, before the credit-card
        // check is reached. The defaults "Tiền mặt" and "Tài khoản" match nothing and get 💵.
        if (n.contains("ví") || n.contains("momo") || n.contains("zalo") || n.contains("wallet")) return "👛";
        if (n.contains("ngân hàng") || n.contains("bank") || n.contains("techcom") || n.contains("vcb") || n.contains("mb") || n.contains("bidv") || n.contains("tpbank") || n.contains("acb") || n.contains("vpbank")) return "🏦";
        if (n.contains("thẻ tín dụng") || n.contains("credit") || n.contains("visa") || n.contains("mastercard")) return "💳";
        if (n.contains("tiết kiệm") || n.contains("saving")) return "💰";
        if (n.contains("đầu tư") || n.contains("chứng khoán")) return "📈";
        return "💵";
    }

    // Mapping tên hạng mục sang Emoji tương ứng
    public static String categoryIcon(String name) {
        // First match wins and many keys are short substrings, so order decides the result. "Xe
        // ôm" hits "xe" and returns ⛽ before the 🚕 rule, and "Điện thoại" returns 📱 before "điện"
        // maps to 🏠. Matching compares exact characters with no accent folding, so "ca phe" falls
        // through to 🏷️.
        String n = name.toLowerCase();
        if (n.contains("trà") || n.contains("cafe") || n.contains("cà phê")) return "☕";
        if (n.contains("ăn trưa") || n.contains("trưa")) return "🍛";
        if (n.contains("ăn sáng") || n.contains("sáng") || n.contains("phở") || n.contains("bún")) return "🍜";
        if (n.contains("ăn tối") || n.contains("tối") || n.contains("cơm") || n.contains("nhậu")) return "🍲";
        if (n.contains("xăng") || n.contains("xe") || n.contains("gửi xe") || n.contains("rửa xe")) return "⛽";
        // The generic "ăn" and "uống" check sits after the specific meal rules; "Ăn uống" reaches
        // this line and gets 🍽️.
        if (n.contains("ăn") || n.contains("uống") || n.contains("food")) return "🍽️";
        if (n.contains("điện thoại") || n.contains("đt") || n.contains("4g") || n.contains("nạp thẻ")) return "📱";
        if (n.contains("chợ") || n.contains("siêu thị") || n.contains("tạp hóa") || n.contains("bách hóa")) return "🛒";
        if (n.contains("mua sắm") || n.contains("quần áo") || n.contains("shopee") || n.contains("tiki") || n.contains("lazada")) return "🛍️";
        if (n.contains("học") || n.contains("sách") || n.contains("học phí") || n.contains("khóa học")) return "📚";
        if (n.contains("thuốc") || n.contains("y tế") || n.contains("bác sĩ") || n.contains("khám")) return "💊";
        if (n.contains("nhà") || n.contains("tiền nhà") || n.contains("điện") || n.contains("nước") || n.contains("internet")) return "🏠";
        if (n.contains("lương") || n.contains("thưởng") || n.contains("thu nhập")) return "💵";
        if (n.contains("du lịch") || n.contains("vé máy bay") || n.contains("khách sạn")) return "✈️";
        if (n.contains("taxi") || n.contains("grab") || n.contains("be") || n.contains("xe ôm")) return "🚕";
        if (n.contains("quà") || n.contains("hiếu") || n.contains("hỷ") || n.contains("đám cưới")) return "🎁";
        return "🏷️";
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_belleno_4x2);

            // 1. Đọc dư liệu mới nhất từ SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences("BelleNoWidgetPrefs", Context.MODE_PRIVATE);
            // Both widgets read this same key, so one saved JSON drives the 4x1 and the 4x2 widget
            // alike.
            String dataJson = prefs.getString("widget_data_json", null);

            boolean hideBalance = false;
            String currentTheme = "light";
            JSONArray accountsArray = null;
            JSONArray categoriesArray = null;
            DecimalFormat formatter = new DecimalFormat("#,###");

            // A blank string is skipped as well as null; a parse failure leaves every value at its
            // default.
            if (dataJson != null && !dataJson.trim().isEmpty()) {
                try {
                    JSONObject json = new JSONObject(dataJson);
                    hideBalance = json.optBoolean("hideBalance", false);
                    currentTheme = json.optString("theme", "light");
                    // optJSONArray gives null when the key is missing or not an array, which
                    // triggers the defaults below. A present but empty array stays non-null, so
                    // every card is hidden rather than filled with defaults.
                    accountsArray = json.optJSONArray("accounts");
                    categoriesArray = json.optJSONArray("quickCategories");
                } catch (Exception e) {
                    // Ignore
                }
            }

            // Nạp giá trị mặc định nếu không có mảng
            if (accountsArray == null) {
                try {
                    // The two zero-balance placeholders fill card slots 1 and 2, so slots 3 and 4
                    // end up hidden.
                    accountsArray = new JSONArray();
                    JSONObject acc1 = new JSONObject();
                    acc1.put("id", "acc_default_1");
                    acc1.put("name", "Tiền mặt");
                    acc1.put("balance", 0);
                    accountsArray.put(acc1);

                    JSONObject acc2 = new JSONObject();
                    acc2.put("id", "acc_default_2");
                    acc2.put("name", "Tài khoản");
                    acc2.put("balance", 0);
                    accountsArray.put(acc2);
                } catch (Exception e) {}
            }

            if (categoriesArray == null) {
                try {
                    // These six defaults fill all six category slots; the ids become
                    // "cat_default_0" through "cat_default_5".
                    categoriesArray = new JSONArray();
                    String[] defaults = {"Ăn uống", "Cà phê", "Đi chợ", "Xăng xe", "Mua sắm", "Điện thoại"};
                    for (int i = 0; i < defaults.length; i++) {
                        JSONObject cat = new JSONObject();
                        cat.put("id", "cat_default_" + i);
                        cat.put("name", defaults[i]);
                        categoriesArray.put(cat);
                    }
                } catch (Exception e) {}
            }

            // 2. Cập nhật Theme màu sắc động (Light vs Dark)
            boolean isDark = "dark".equalsIgnoreCase(currentTheme);

            // Lỗi khi đổi theme được bỏ qua, widget vẫn tiếp tục cập nhật
            try {
                // Any theme value other than "dark", compared case-insensitively, including a
                // missing one, renders the light palette.
                int textColor = isDark ? Color.parseColor("#FFFFFF") : Color.parseColor("#0F172A");
                int labelColor = isDark ? Color.parseColor("#94A3B8") : Color.parseColor("#64748B");

                // Nền widget theo theme
                views.setInt(R.id.widget_root_4x2, "setBackgroundResource", isDark ? R.drawable.widget_background_dark : R.drawable.widget_background_mint);
                views.setTextColor(R.id.widget_title_text, textColor);
                views.setTextColor(R.id.widget_cat_header_label, labelColor);
                views.setTextColor(R.id.widget_cat_count_text, labelColor);
            } catch (Throwable t) {}

            // 3. Render Grid Tài Khoản do người dùng tự đặt / cập nhật
            int[] accCardIds = {R.id.acc_card_1, R.id.acc_card_2, R.id.acc_card_3, R.id.acc_card_4};
            int[] accIconIds = {R.id.acc_icon_1, R.id.acc_icon_2, R.id.acc_icon_3, R.id.acc_icon_4};
            int[] accNameIds = {R.id.acc_name_1, R.id.acc_name_2, R.id.acc_name_3, R.id.acc_name_4};
            int[] accValIds = {R.id.acc_val_1, R.id.acc_val_2, R.id.acc_val_3, R.id.acc_val_4};

            // Only four fixed slots exist, so any accounts beyond the fourth are ignored. A slot
            // with no matching entry is set GONE, so a shorter list hides cards left over from an
            // earlier render.
            for (int i = 0; i < 4; i++) {
                if (accountsArray != null && i < accountsArray.length()) {
                    try {
                        // getJSONObject throws when an element is not an object; the catch below
                        // hides only that card and the loop goes on with the next slot.
                        JSONObject acc = accountsArray.getJSONObject(i);
                        String id = acc.optString("id", "acc_" + i);
                        // The fallbacks are numbered from 1 for display, so slot 0 with no name
                        // shows "Tài khoản 1".
                        String name = acc.optString("name", "Tài khoản " + (i+1));
                        double balance = acc.optDouble("balance", 0.0);
                        String icon = accountIcon(name); // Map icon theo tên

                        // Hiển thị card
                        views.setViewVisibility(accCardIds[i], android.view.View.VISIBLE); // android.view.View.VISIBLE = 0

                        // Áp dụng Theme động cho từng thẻ
                        views.setInt(accCardIds[i], "setBackgroundResource", isDark ? R.drawable.widget_card_dark : R.drawable.widget_card_white);
                        int accLabelColor = isDark ? Color.parseColor("#CBD5E1") : Color.parseColor("#64748B");
                        int accValColor = isDark ? Color.parseColor("#FFFFFF") : Color.parseColor("#0F172A");
                        views.setTextColor(accNameIds[i], accLabelColor);
                        views.setTextColor(accValIds[i], accValColor);

                        // Icon Emoji
                        views.setTextViewText(accIconIds[i], icon);

                        // Tên tài khoản
                        views.setTextViewText(accNameIds[i], name);

                        // Số dư (format #,###)
                        String accBalText;
                        if (hideBalance) {
                            accBalText = "****** ₫";
                        } else {
                            // The formatter is shared across iterations on this thread and follows
                            // the same rule as the 4x1 widget, e.g. 2500000 becomes "2,500,000" in
                            // a comma-grouping locale.
                            accBalText = formatter.format(balance) + " ₫";
                        }
                        views.setTextViewText(accValIds[i], accBalText);

                        // Sự kiện bấm chọn thẻ này sẽ kích hoạt mở App & truyền đích 'acc'
                        Intent accIntent = new Intent(context, MainActivity.class);
                        accIntent.setAction(Intent.ACTION_VIEW);
                        // Uri.encode escapes the id so characters such as & or = cannot break the
                        // query; for example, "a&b" is sent as "a%26b". The raw id goes in the
                        // extras.
                        accIntent.setData(Uri.parse("belleno://app/open?action=quick_add&acc=" + Uri.encode(id)));
                        accIntent.putExtra("action", "quick_add");
                        accIntent.putExtra("acc", id);
                        // The same id is sent under both "acc" and "accountId", so a reader of
                        // either key finds it.
                        accIntent.putExtra("accountId", id);
                        accIntent.putExtra("accName", name);
                        accIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request codes 400–403 per card, 300–305 per chip and 200–202 for the
                        // header buttons never collide, and the 4x1 widget uses 100–103. Each
                        // target therefore keeps its own PendingIntent, and FLAG_UPDATE_CURRENT
                        // refreshes its extras on every render.
                        PendingIntent accPi = PendingIntent.getActivity(
                            context,
                            400 + i,
                            accIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
                        views.setOnClickPendingIntent(accCardIds[i], accPi);

                    } catch (Exception e) {
                        // Any failure while filling the slot hides the card, so a half-filled card
                        // is never shown.
                        views.setViewVisibility(accCardIds[i], android.view.View.GONE); // android.view.View.GONE = 8
                    }
                } else {
                    views.setViewVisibility(accCardIds[i], android.view.View.GONE);
                }
            }

            // 4. Render Grid Hạng Mục Đi Nhanh do người dùng tự đặt / cập nhật
            int[] catLayoutIds = {R.id.cat_btn_1, R.id.cat_btn_2, R.id.cat_btn_3, R.id.cat_btn_4, R.id.cat_btn_5, R.id.cat_btn_6};
            int[] catIconIds = {R.id.cat_icon_1, R.id.cat_icon_2, R.id.cat_icon_3, R.id.cat_icon_4, R.id.cat_icon_5, R.id.cat_icon_6};
            int[] catNameIds = {R.id.cat_name_1, R.id.cat_name_2, R.id.cat_name_3, R.id.cat_name_4, R.id.cat_name_5, R.id.cat_name_6};

            // Mirrors the account loop with six chip slots: extra categories are ignored and empty
            // or failing slots are set GONE.
            for (int i = 0; i < 6; i++) {
                if (categoriesArray != null && i < categoriesArray.length()) {
                    try {
                        JSONObject cat = categoriesArray.getJSONObject(i);
                        String id = cat.optString("id", "cat_" + i);
                        // Slot 0 with no name shows "Mục 1".
                        String name = cat.optString("name", "Mục " + (i+1));
                        String icon = categoryIcon(name); // Mapping dynamic

                        // Hiển thị thẻ shortcut
                        views.setViewVisibility(catLayoutIds[i], android.view.View.VISIBLE);

                        // Đổi màu nền thẻ shortcut theo Theme (4x2 theme chip shortcut card)
                        views.setInt(catLayoutIds[i], "setBackgroundResource", isDark ? R.drawable.widget_card_dark : R.drawable.widget_card_white);
                        int catTxtColor = isDark ? Color.parseColor("#E2E8F0") : Color.parseColor("#0F172A");
                        views.setTextColor(catNameIds[i], catTxtColor);

                        // Icon Emoji
                        views.setTextViewText(catIconIds[i], icon);

                        // Tên hạng mục
                        views.setTextViewText(catNameIds[i], name);

                        // Bắn link sự kiện nhập nhanh cho Hạng mục này
                        Intent catIntent = new Intent(context, MainActivity.class);
                        catIntent.setAction(Intent.ACTION_VIEW);
                        // Both the id and the display name go into the query, encoded; a space in
                        // "Ăn uống" becomes %20, and non-ASCII letters become percent-escaped
                        // UTF-8.
                        catIntent.setData(Uri.parse("belleno://app/open?action=quick_add&cat=" + Uri.encode(id) + "&catName=" + Uri.encode(name)));
                        catIntent.putExtra("action", "quick_add");
                        catIntent.putExtra("cat", id);
                        catIntent.putExtra("categoryId", id);
                        catIntent.putExtra("catName", name);
                        catIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent catPi = PendingIntent.getActivity(
                            context,
                            300 + i,
                            catIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
                        views.setOnClickPendingIntent(catLayoutIds[i], catPi);

                    } catch (Exception e) {
                        views.setViewVisibility(catLayoutIds[i], android.view.View.GONE);
                    }
                } else {
                    views.setViewVisibility(catLayoutIds[i], android.view.View.GONE);
                }
            }

            // 5. Các nút điều khiển nhanh Voice & Scan
            // Voice
            Intent voiceIntent = new Intent(context, MainActivity.class);
            voiceIntent.setAction(Intent.ACTION_VIEW);
            voiceIntent.setData(Uri.parse("belleno://app/open?action=voice"));
            voiceIntent.putExtra("action", "voice");
            voiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // These button intents match the 4x1 widget's voice and scan intents but use codes 201
            // and 202 rather than 101 and 103.
            PendingIntent voicePi = PendingIntent.getActivity(context, 201, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.btn_voice_4x2, voicePi);

            // Scan
            Intent scanIntent = new Intent(context, MainActivity.class);
            scanIntent.setAction(Intent.ACTION_VIEW);
            scanIntent.setData(Uri.parse("belleno://app/open?action=scan"));
            scanIntent.putExtra("action", "scan");
            scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent scanPi = PendingIntent.getActivity(context, 202, scanIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.btn_scan_4x2, scanPi);

            // Sự kiện click chung vào Header để vào ứng dụng chính
            Intent containerIntent = new Intent(context, MainActivity.class);
            // As in the 4x1 widget, the header launch carries no action, data or extra and omits
            // SINGLE_TOP.
            containerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent launchPi = PendingIntent.getActivity(context, 200, containerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_header_left, launchPi);

            // Cập nhật lên hệ thống
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (Throwable t) {
            // A failure anywhere above, outside the per-slot and theme catches, leaves this widget
            // id showing its previous content.
            t.printStackTrace();
        }
    }
}

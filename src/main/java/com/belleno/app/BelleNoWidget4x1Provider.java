/*
 * Renders a home-screen widget that shows one total balance and four tap targets. onUpdate hands
 * each widget id to updateWidget. updateWidget reads the JSON string stored under
 * "widget_data_json" in the "BelleNoWidgetPrefs" preferences, formats or masks the balance, and
 * binds a PendingIntent that opens MainActivity to each target. It then pushes the finished
 * RemoteViews to the AppWidgetManager. updateWidget is public and static, so a single id can be
 * refreshed without an onUpdate broadcast.
 */
package com.belleno.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class BelleNoWidget4x1Provider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rendered on its own; updateWidget catches every Throwable, so a failure on
        // one id does not stop the rest.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds the whole view from scratch on every call, because updateAppWidget at the end
     * replaces everything previously shown for this id.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_belleno_4x1);

            // 1. Đọc dữ liệu mới nhất từ SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences("BelleNoWidgetPrefs", Context.MODE_PRIVATE);
            // Null when nothing has been saved yet, which leaves the defaults of a 0 balance,
            // shown unmasked.
            String dataJson = prefs.getString("widget_data_json", null);

            double totalBalance = 0.0;
            boolean hideBalance = false;

            if (dataJson != null) {
                // Malformed JSON is swallowed and the defaults stay; a missing or non-numeric key
                // also falls back through optDouble and optBoolean.
                try {
                    JSONObject json = new JSONObject(dataJson);
                    totalBalance = json.optDouble("totalBalance", 0.0);
                    hideBalance = json.optBoolean("hideBalance", false);
                } catch (Exception e) {
                    // Ignore parse exception
                }
            }

            // 3. Render số dư tổng
            String displayBalance;
            if (hideBalance) {
                displayBalance = "****** ₫";
            } else {
                // Format dot, comma
                DecimalFormat formatter = new DecimalFormat("#,###");
                // "#,###" groups thousands and drops the fraction (HALF_EVEN rounding), using the
                // default locale's grouping symbol. For example, 1234567.6 becomes "1,234,568", or
                // "1.234.568" in a locale that groups with dots. A negative balance keeps its
                // minus sign.
                String number = formatter.format(totalBalance);
                displayBalance = number + " ₫";
            }
            views.setTextViewText(R.id.widget_balance_text, displayBalance);

            // 4. Thiết lập Intents có cấu trúc Link sâu (Deep linking URL)
            // Nút Giọng nói (Voice)
            Intent voiceIntent = new Intent(context, MainActivity.class);
            voiceIntent.setAction(Intent.ACTION_VIEW);
            voiceIntent.setData(Uri.parse("belleno://app/open?action=voice"));
            voiceIntent.putExtra("action", "voice");
            // NEW_TASK is required to start an activity from a widget's non-activity context;
            // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity on top receive the intent
            // instead of stacking a new copy.
            voiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request codes 101, 103, 102 and 100 are distinct, so each button keeps its own
            // PendingIntent. With FLAG_UPDATE_CURRENT, a shared code and filter-equal intent would
            // collapse into one token whose extras are overwritten.
            PendingIntent voicePi = PendingIntent.getActivity(context, 101, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_btn_voice, voicePi);

            // Nút Quét (Scan)
            Intent scanIntent = new Intent(context, MainActivity.class);
            scanIntent.setAction(Intent.ACTION_VIEW);
            scanIntent.setData(Uri.parse("belleno://app/open?action=scan"));
            scanIntent.putExtra("action", "scan");
            scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent scanPi = PendingIntent.getActivity(context, 103, scanIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_btn_scan, scanPi);

            // Nút Thêm nhanh (Add)
            Intent addIntent = new Intent(context, MainActivity.class);
            addIntent.setAction(Intent.ACTION_VIEW);
            addIntent.setData(Uri.parse("belleno://app/open?action=add"));
            addIntent.putExtra("action", "add");
            addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent addPi = PendingIntent.getActivity(context, 102, addIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_btn_add, addPi);

            // Nút Mở ứng dụng (click vào vùng Container chung)
            Intent containerIntent = new Intent(context, MainActivity.class);
            // Unlike the three buttons, this intent carries no action, data or extra and omits
            // SINGLE_TOP, so it just launches the app.
            containerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent containerPi = PendingIntent.getActivity(context, 100, containerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_balance_container, containerPi);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Throwable t) {
            // Any failure, such as a missing view id, leaves this widget showing its previous
            // content until the next update.
            t.printStackTrace();
        }
    }
}

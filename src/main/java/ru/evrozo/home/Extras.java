/*
 * Static helpers for an activity: a location permission request made at most once, the current
 * Wi-Fi network name with a fallback label, and a dialog showing a QR image loaded by name from
 * the app's drawables.
 */
package ru.evrozo.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;

import app.home.DialogHelper;

public final class Extras {
    public static void permission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return;
        // The flag lives in this activity's own preferences file, so each activity class that
        // calls this keeps a separate flag.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Ask for location (needed to read the SSID) only once.
        if (preferences.getBoolean("ssidAsked", false)) return;
        // The flag is saved before the request, so a dismissed or denied dialog is not shown
        // again; the results arrive in the activity's permission callback with request code 574.
        preferences.edit().putBoolean("ssidAsked", true).apply();
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 574);
    }

    public static String ssid(Context context) {
        try {
            android.net.wifi.WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            String ssid = info.getSSID();
            // Android reports names in double quotes, so "Home" becomes Home; the length check
            // stops a lone quote, which both starts and ends with a quote, from reaching
            // substring(1, 0).
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) ssid = ssid.substring(1, ssid.length() - 1);
            // "<unknown ssid>" is the placeholder Android reports when the name is hidden, so it
            // falls through to the generic label, like null or empty names.
            if (ssid != null && !ssid.isEmpty() && !ssid.equals("<unknown ssid>")) return ssid;
        } catch (RuntimeException ignored) {}
        // Any runtime failure, such as a missing Wi-Fi service, also ends here with the generic
        // label.
        return "Wi-Fi";
    }

    public static void support(Activity activity) {
        // A finishing or destroyed activity has no usable window to attach a dialog to, so nothing
        // is shown.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        int resourceId = activity.getResources().getIdentifier("author_qr", "drawable", activity.getPackageName());
        DialogHelper.showQr(activity, "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u0430\u0432\u0442\u043e\u0440\u0430", BitmapFactory.decodeResource(activity.getResources(), resourceId), "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "\u041e\u0442\u0441\u043a\u0430\u043d\u0438\u0440\u0443\u0439\u0442\u0435 QR-\u043a\u043e\u0434 \u043a\u0430\u043c\u0435\u0440\u043e\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430, \u0447\u0442\u043e\u0431\u044b \u043e\u0442\u043a\u0440\u044b\u0442\u044c CloudTips.", "QR-\u043a\u043e\u0434 CloudTips \u0434\u043b\u044f \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0438 \u0430\u0432\u0442\u043e\u0440\u0430", 510, true);
    }
}

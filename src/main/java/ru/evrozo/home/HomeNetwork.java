/*
 * Draws the Wi-Fi/VPN status pill onto a PaintSurface from the values in SettingsState. It picks a
 * position, then draws a rounded background, a Wi-Fi icon, the network name fitted to the space,
 * and a VPN tag when one is connected. centeredAtTop reports whether the chosen position is cell 1
 * of the grid that draw uses.
 */
package ru.evrozo.home;

import app.home.ButtonNames;
import app.home.PaintSurface;
import app.home.DrawUtils;
import app.home.SettingsState;

public final class HomeNetwork {
    public static boolean centeredAtTop(SettingsState settings) {
        return settings.premium && settings.statusLayout && settings.wifiPosition == 1;
    }

    public static void draw(PaintSurface canvas, SettingsState settings) {
        // The pill is skipped in forced dock mode, and also when the status layout is off and
        // neither Wi-Fi nor VPN is connected.
        if (settings.forceDock || !settings.statusLayout && !settings.wifiConnected && !settings.vpnConnected) return;
        // Only premium users with the status layout pick a cell, clamped to 0..5; everyone else
        // gets -1, the fixed top-left spot at (134, 76).
        int cell = settings.premium && settings.statusLayout ? Math.max(0, Math.min(settings.wifiPosition, 5)) : -1;
        float x;
        float y;
        if (cell == -1) { x = 134f; y = 76f; }
        else {
            // The cells form a 3-by-2 grid: cell 5 gives col 2, row 1, so x is 1560 and y is 720;
            // cell 2 sits at y 192 instead of 72, lower than the other top cells.
            int col = cell % 3, row = cell / 3;
            x = col == 0 ? 96f : col == 1 ? 840f : 1560f;
            y = row == 0 ? (col == 2 ? 192f : 72f) : 720f;
        }
        int ink = settings.wifiConnected ? 0xfff7fbff : 0xffd8dfe7;
        float width = 240f, height = 76f, radius = height / 2f;
        canvas.drawRoundRect(x, y, width, height, radius);
        canvas.drawBitmap(x, y, width, height, radius, settings.wifiConnected ? 0xb02c5177 : 0xb02c3747, 0x88c1d7ec, 1.5f);
        DrawUtils.settingIcon(canvas, 0, x + 16, y + 26, 24f, ink);
        String wifiLabel = settings.wifiConnected && settings.wifiName != null ? settings.wifiName : "Wi-Fi";
        // The VPN tag drawn at x + 177 takes room, so the name gets 122 units instead of 171.
        float maxWifiTextWidth = settings.vpnConnected ? 122f : 171f;
        float wifiTextSize = 22f;
        float measuredWifiTextWidth = canvas.measureText(wifiLabel, wifiTextSize, 1);
        // Example: a name 200 wide at size 22, with 171 allowed, shrinks to 22 × 171 / 200 ≈ 18.8,
        // and never below 17.
        if (measuredWifiTextWidth > maxWifiTextWidth) wifiTextSize = Math.max(17f, wifiTextSize * maxWifiTextWidth / measuredWifiTextWidth);
        // Still too wide at the smallest size: cut by code points and add an ellipsis.
        if (canvas.measureText(wifiLabel, wifiTextSize, 1) > maxWifiTextWidth) {
            int end = wifiLabel.length();
            while (end > 0 && canvas.measureText(wifiLabel.substring(0, end) + "\u2026", wifiTextSize, 1) > maxWifiTextWidth) end = wifiLabel.offsetByCodePoints(end, -1);
            wifiLabel = wifiLabel.substring(0, end) + "\u2026";
        }
        ButtonNames.drawCenteredLabel(canvas, wifiLabel, x + 46, y, maxWifiTextWidth, height, wifiTextSize, ink);
        if (settings.vpnConnected) ButtonNames.drawCenteredLabel(canvas, "VPN", x + 177, y, 50, height, 21f, 0xff68eba0);
    }
}

/*
 * Runs one step of the update check chosen by mode: mode 2 does the lookup, and every other mode
 * is a UI-thread result that clears checkRunning and may show a toast. The lookup takes the
 * SHA-256 of the signing certificate as the channel. With a valid license and an issuer key it
 * sends a signed request; otherwise it downloads a public JSON file named after the channel. It
 * then posts the parsed update, an up-to-date result (mode 3) or a failure (mode 4) back with
 * runOnUiThread. The notify flag says whether to report outcomes, and in mode 1 whether the
 * install succeeded.
 */
package app.home;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;

import org.json.JSONObject;

public final class UpdateCheckRunnable implements Runnable {
    public final int mode;
    public final UpdateChecker owner;
    public final boolean notify;

    public UpdateCheckRunnable(UpdateChecker owner, boolean notify, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.notify = notify;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                owner.checkRunning = false;
                if (owner.isVisible() && notify) {
                    owner.showToast("Проверьте обновления заново");
                }
                break;
            case 1:
                owner.checkRunning = false;
                if (owner.isVisible()) {
                    owner.showToast(notify ? "Обновление установлено" : "Обновление не установлено. Файл сохранён; повторить можно в настройках tvOS HOME");
                }
                break;
            case 2: {
                boolean fromAuto = notify;
                UpdateChecker checker = owner;
                Activity act = checker.activity;
                try {
                    PackageInfo packageInfo = act.getPackageManager()
                            .getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
                    // The update channel is the SHA-256 of the signing certificate
                    final String s = UpdateChecker.toHex(MessageDigest.getInstance("SHA-256")
                            .digest(packageInfo.signatures[0].toByteArray()));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // premiumKey is non-null only with a valid license and a key from
                    // loadIssuerKey; otherwise the public file is used.
                    final ECPublicKey premiumKey = HomeUtils.hasValidLicense(act) ? checker.loadIssuerKey() : null;
                    final boolean premium = premiumKey != null;
                    JSONObject j;
                    if (premium) {
                        final HomeModel c = new HomeModel(act);
                        final int code = packageInfo.versionCode;
                        // The channel must be exactly 64 lowercase hex characters and the version
                        // code at least 1, or the IOException leads to the failure task.
                        if (s == null || !s.matches("[a-f0-9]{64}") || code < 1) throw new IOException("Invalid update channel");
                        j = c.signedPost(
                                "premium_update",
                                new JSONObject().put("channel", s).put("current", code),
                                false
                        );
                        // A reply with exactly one field whose status is current means no update:
                        // mode 3 is posted and the method returns before the later checks.
                        if (j.length() == 1 && "current".equals(j.optString("status", ""))) {
                            act.runOnUiThread(new UpdateCheckRunnable(checker, fromAuto, 3));
                            return;
                        }
                    } else {
                        // The file name is the channel followed by .json, and its bytes are parsed
                        // as UTF-8 JSON.
                        UpdateChecker.downloadAndHash(s + ".json", 8192, bytes);
                        j = new JSONObject(bytes.toString("UTF-8"));
                    }
                    // Premium answers are a signed envelope holding exactly payload and signature
                    FileMeta v;
                    if (premium) {
                        if (j.length() != 2) throw new IOException("Update envelope");
                        // Verification takes the issuer key, channel, current version code,
                        // current time in seconds and license state, and its result supplies the
                        // version, change text and digest.
                        v = DrawUtils.verifyUpdate(j.getString("payload"), j.getString("signature"), premiumKey, s,
                                packageInfo.versionCode, System.currentTimeMillis() / 1000L, HomeUtils.hasValidLicense(act));
                    } else {
                        v = null;
                    }
                    // Without a verified result the values come from the public JSON, where
                    // versionCode and sha256 are required and a missing one throws JSONException.
                    final int ver = v == null ? j.getInt("versionCode") : v.version;
                    String changes = v == null ? j.optString("changes", "").trim() : v.path;
                    // Change notes longer than 2000 chars are cut to their first 2000.
                    if (changes.length() > 2000) changes = changes.substring(0, 2000);
                    final String appSign = v == null ? j.getString("sha256") : v.name;
                    // The digest must be exactly 64 lowercase hex characters; anything else throws
                    // and the failure task runs.
                    if (!appSign.matches("[0-9a-f]{64}")) throw new IOException("Digest");
                    act.runOnUiThread(new PaymentUpdateTask(checker, v, ver, packageInfo, fromAuto, changes, appSign, s));
                } catch (Exception e) {
                    // Any exception in the lookup, including parsing and verification, ends in
                    // mode 4, so no partial result reaches the UI.
                    act.runOnUiThread(new UpdateCheckRunnable(checker, fromAuto, 4));
                }
                break;
            }
            case 3:
                owner.checkRunning = false;
                if (owner.isVisible() && notify && HomeUtils.hasValidLicense(owner.activity)) {
                    owner.showToast("Установлена последняя версия");
                }
                break;
            default:
                owner.checkRunning = false;
                // On failure the next check moves 900000 ms (15 minutes) past now on the
                // elapsedRealtime clock, which keeps counting during deep sleep.
                owner.nextCheckTime = SystemClock.elapsedRealtime() + 900000L;
                if (notify) owner.showToast("Не удалось проверить обновления");
                break;
        }
    }
}

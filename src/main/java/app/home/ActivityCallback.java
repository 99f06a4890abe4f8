/*
 * Consumer callback that branches on kind. Kind 0 turns a checked-item array into a stored
 * comma-separated package list. Kind 1 tries to open a video by its id in one specific app, and
 * otherwise falls back to a title search. Any other kind normalises a code and passes it to a
 * purchase confirmation. Each branch casts owner and extra to a different type, so the kind given
 * to the constructor must match the owner and extra passed with it.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class ActivityCallback implements java.util.function.Consumer {

    public final int kind;
    public final Object owner;
    public final String packageName;
    public final Object extra;

    public ActivityCallback(int kind, Object owner, Object extra, String packageName) {
        this.kind = kind;
        this.owner = owner;
        this.packageName = packageName;
        this.extra = extra;
    }

    @Override
    public void accept(Object argument) {
        Activity activity;
        switch (kind) {
            case 0: {
                boolean[] checked = (boolean[])argument;
                SettingsHost self = (SettingsHost)owner;
                // If the host is inactive, or the stored active profile no longer equals
                // packageName, the callback returns and nothing is saved.
                if (!self.isActive()) return;
                com.google.zxing.qrcode.encoder.ProfileStore store = self.profileStore;
                store.load();
                String active = ((HomeConfig)store.data).activeProfile;
                if (!packageName.equals(active)) return;
                ArrayList<String> selected = new ArrayList<String>();
                // checked[i] pairs with candidates.get(i), so the extra list must have at least
                // checked.length entries; checked items that fail isCandidatePackage are skipped
                // silently.
                for (int i = 0; i < checked.length; i++) {
                    if (!checked[i]) continue;
                    List<String> candidates = (List<String>)extra;
                    if (!self.isCandidatePackage(candidates.get(i))) continue;
                    selected.add(candidates.get(i));
                }
                // The limit is applied after filtering: nine valid checked packages show the toast
                // and save nothing, while an empty selection passes and is saved as an empty
                // string.
                if (selected.size() > 8) {
                    self.showToast("Выберите не больше 8 приложений");
                    return;
                }
                self.saveSetting("extraAppClose", "false");
                // Example: a selection of "a.b" and "c.d" is stored as "a.b,c.d".
                self.saveSetting("extraClosePackages", String.join((CharSequence)",", (Iterable)selected));
                self.showCloseDialog();
                return;
            }
            case 1: {
                ActivityResult result = (ActivityResult)argument;
                CinemaHub self = (CinemaHub)owner;
                MediaLibrary launcher = new MediaLibrary(activity = self.activity);
                String videoId = result.videoId;
                ArrayList<Intent> searchIntents = new ArrayList<Intent>();
                String packageName2 = packageName;
                // Deep links are built only for that one package, only when the id is exactly 32
                // lowercase hex characters and only when the package has a launch intent;
                // otherwise searchIntents stays empty and control falls straight through to the
                // fallback below.
                if ("ru.rutube.app".equals(packageName2) && videoId != null && videoId.matches("[a-f0-9]{32}") && launcher.getLaunchIntent(packageName2) != null) {
                    String[] schemes = new String[]{"rutube://rutube.ru/video/", "https://rutube.ru/video/"};
                    for (int j = 0; j < schemes.length; ++j) {
                        launcher.collectSearchActivities(
                                searchIntents,
                                new Intent("android.intent.action.VIEW", Uri.parse(schemes[j] + videoId + "/")).setPackage(packageName2).addCategory("android.intent.category.BROWSABLE").addFlags(872415232),
                                packageName2
                        );
                    }
                }
                // Intents are tried in collection order, and the first one that starts ends the
                // callback; one rejected with ActivityNotFoundException or SecurityException just
                // moves on to the next.
                Iterator iterator = searchIntents.iterator();
                while (iterator.hasNext()) {
                    Intent searchIntent = (Intent)iterator.next();
                    try {
                        activity.startActivity(searchIntent);
                        return;
                    }
                    catch (ActivityNotFoundException | SecurityException busy) {
                        continue;
                    }
                }
                self.showToast("Версия RUTUBE не приняла ссылку на видео. Откроется поиск по названию.");
                // Reached only when no collected intent could be started, including when none were
                // collected.
                self.launchMovieIn((Entry)extra, packageName2);
                return;
            }
            default: {
                String code = (String)argument;
                PremiumManager self = (PremiumManager)owner;
                // Surrounding whitespace is removed and letters are uppercased with the root
                // locale, so " ab12 " becomes "AB12" whatever the device language.
                String clean = code.trim().toUpperCase(Locale.ROOT);
                self.confirmPurchase(packageName, clean, (String)extra);
            }
        }
    }
}

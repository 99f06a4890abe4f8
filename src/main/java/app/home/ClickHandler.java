/*
 * Handles the row picked in a list dialog, using one of two branches chosen by mode. Mode 0 works
 * on a SettingsHost. Row 0 flips the extraPip setting and reopens the PiP dialog. Any other row
 * collects launchable apps that pass the host's PiP check and offers them in a new list, which
 * hands the pick to a ChoiceListener. Any other mode saves a StatusLayoutSetter, built from flag
 * and the row, under key through a LayoutManager, then reopens the indicator dialog.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public final class ClickHandler implements IndexCallback {
    /**
     * Picks the branch in onIndexSelected. Mode 0 needs target to be a SettingsHost and any other
     * mode needs a LayoutManager; a mismatch fails with ClassCastException at the cast.
     */
    public final int mode;
    public final Object target;
    public final String key;
    public final boolean flag;

    public ClickHandler(Object target, String key, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.key = key;
        this.flag = flag;
    }

    @Override
    public final void onIndexSelected(int i) {
        switch (this.mode) {
            case 0: {
                SettingsHost ds = (SettingsHost) this.target;
                if (!ds.isActive()) break;
                com.google.zxing.qrcode.encoder.ProfileStore profileStore = ds.profileStore;
                profileStore.load();
                String selected = ((HomeConfig) profileStore.data).activeProfile;
                // The pick is ignored unless key still names the active profile after a fresh
                // load, so the dialog only acts on the profile it was built for.
                if (!this.key.equals(selected)) break;
                if (i == 0) {
                    // flag holds the value the dialog showed; the inverse is stored as the string
                    // "true" or "false".
                    boolean nextValue = !this.flag;
                    ds.saveSetting("extraPip", Boolean.toString(nextValue));
                    ds.showPipDialog();
                    break;
                }
                if (!ds.isActive()) break;
                Context activity = ds.activity;
                PackageManager pm = activity.getPackageManager();
                if (!pm.hasSystemFeature("android.software.picture_in_picture")) {
                    ds.showToast("Прошивка этого ТВ не объявляет поддержку видео в окне");
                    break;
                }
                // Package name -> label, sorted by package name
                TreeMap<String, String> seen = new TreeMap<String, String>();
                // Leanback launchers are queried first. An app found under both categories keeps
                // the label from the later LAUNCHER pass, because put replaces the value for an
                // existing key.
                String[] categories = new String[]{"android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER"};
                for (int ci = 0; ci < categories.length; ++ci) {
                    String category = categories[ci];
                    Intent query = new Intent("android.intent.action.MAIN").addCategory(category);
                    List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(query, 0);
                    Iterator<ResolveInfo> iterator = activities.iterator();
                    while (iterator.hasNext()) {
                        ResolveInfo info = iterator.next();
                        if (info.activityInfo == null) continue;
                        String packageName = activity.getPackageName();
                        // The launcher's own package is left out of the list.
                        if (packageName.equals(info.activityInfo.packageName)) continue;
                        if (!ds.supportsPip(info.activityInfo.packageName)) continue;
                        CharSequence name = info.loadLabel(activity.getPackageManager());
                        seen.put(info.activityInfo.packageName, String.valueOf(name));
                    }
                }
                ArrayList<String> packages = new ArrayList<String>(seen.keySet());
                if (packages.isEmpty()) {
                    ds.showToast("Установленные приложения не объявили поддержку видео в окне");
                    break;
                }
                // The profile is read again at this point, and that value goes to the listener.
                profileStore.load();
                String profile = ((HomeConfig) profileStore.data).activeProfile;
                // A TreeMap walks its keys and values in the same key order, so labels[n] belongs
                // to packages.get(n). For example, packages [a.x, b.y] line up with the labels of
                // a.x and b.y in that order.
                String[] labels = seen.values().toArray(new String[0]);
                ChoiceListener listener = new ChoiceListener(ds, profile, packages, 0);
                DialogHelper.showList(ds.activity, "Приложение с видео в окне", "Откройте разрешение Android, затем включите PiP в самом приложении. Если проигрыватель поддерживает автоматический переход в окно, видео останется поверх tvOS HOME при нажатии Home.", labels, -1, listener);
                break;
            }
            default: {
                LayoutManager layoutManager = (LayoutManager) this.target;
                // Any mode other than 0 lands here, with the row number passed straight into the
                // setter.
                StatusLayoutSetter setter = new StatusLayoutSetter(this.flag, i);
                layoutManager.saveLayout(this.key, setter);
                layoutManager.showIndicatorDialog();
            }
        }
    }
}

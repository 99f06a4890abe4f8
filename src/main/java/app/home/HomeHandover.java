/*
 * Helps the user make this app handle the TV's Home button. tryApply enables interception through
 * HomeReturnController and reports failure on the UI thread. showHelpDialog lists setup options
 * under a status text that buildStatus computes fresh on each call. That text combines device
 * info, the HOME activity Android resolves as default, and whether HomeFallbackService is
 * connected, recognises a stock home screen, or is merely enabled in accessibility settings.
 */
package app.home;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evrozo.home.HomeFallbackService;

public final class HomeHandover {
    public static final AtomicBoolean inProgress = new AtomicBoolean();
    public final Activity activity;
    public final SharedPreferences prefs;

    public HomeHandover(Activity activity) {
        this.activity = activity;
        // Private preferences file "home-handover", held for this activity's lifetime.
        this.prefs = activity.getSharedPreferences("home-handover", Context.MODE_PRIVATE);
    }

    /**
     * Returns false and shows a notice when enableInterception throws a RuntimeException. The
     * notice says the previous home screen was not disabled.
     */
    public final boolean tryApply() {
        try {
            HomeReturnController.enableInterception(this.activity);
            return true;
        } catch (RuntimeException e) {
            showMessage("Не удалось подготовить tvOS HOME. Прежний экран не отключён.");
            return false;
        }
    }

    public final void showMessage(String text) {
        // runOnUiThread lets showMessage be called from any thread.
        this.activity.runOnUiThread(new MultiActionRunnable(this, text, 4));
    }

    public final void showHelpDialog() {
        // The status text is rebuilt each time the dialog opens, so it reflects the current
        // service and home-screen state.
        DialogHelper.showList(this.activity, "tvOS HOME на кнопке Home", buildStatus(), new String[]{"Назначить tvOS HOME главным", "Home через спецвозможности", "Проверить настройку Home", "Настроить через отладку", "Не удаётся включить службу Home", "Вернуть штатный экран"}, -1, new DispatchListener(this, 4));
    }

    public final String buildStatus() {
        // This text remains if resolution throws, because the catch leaves homeStatus unchanged.
        String homeStatus = "Не удалось проверить выбор главного экрана Android.";
        try {
            PackageManager manager = this.activity.getPackageManager();
            // MATCH_DEFAULT_ONLY resolves only the default HOME handler. A null result, a null
            // activityInfo, or the package "android" (the system chooser) all mean no choice is
            // confirmed.
            ResolveInfo home = manager.resolveActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"), PackageManager.MATCH_DEFAULT_ONLY);
            if (home != null) {
                if (!(home.activityInfo == null || "android".equals(home.activityInfo.packageName))) {
                    if (!this.activity.getPackageName().equals(home.activityInfo.packageName)) {
                        homeStatus = "Главный экран Android: " + home.loadLabel(manager).toString() + ".";
                    } else {
                        homeStatus = "Android выбрал tvOS HOME главным экраном.";
                    }
                } else {
                    homeStatus = "Android не подтвердил выбранный главный экран.";
                }
            } else {
                homeStatus = "Android не подтвердил выбранный главный экран.";
            }
        } catch (RuntimeException e) {
        }
        // Interception counts as allowed unless "allow-intercept" in "home-control" was explicitly
        // set to false.
        boolean interceptionAllowed = this.activity.getSharedPreferences("home-control", Context.MODE_PRIVATE).getBoolean("allow-intercept", true);
        String control;
        if (!interceptionAllowed) {
            control = "Возврат через нашу службу выключен.";
        } else if (HomeFallbackService.instance != null) {
            HomeFallbackService service = HomeFallbackService.instance;
            if (service != null && service.ready) {
                HomeFallbackService current = HomeFallbackService.instance;
                AmbientListener homeScreens;
                int size;
                if (current != null && (homeScreens = current.homeApps) != null) {
                    // A stock home screen counts as recognised only when the service's homeApps
                    // map has at least one entry.
                    size = ((TreeMap) homeScreens.entries).size();
                } else {
                    size = 0;
                }
                control = size == 0 ? "Служба подключена, но Android не сообщил доступный штатный главный экран." : "Наша служба Home подключена; штатный главный экран распознан.";
            } else {
                control = "Служба подключена, но Android не позволил настроить распознавание главного экрана.";
            }
        } else {
            control = "Наша служба Home не подключена. Её можно включить в спецвозможностях.";
        }
        boolean serviceEnabled = false;
        // Checked only when interception is allowed and the service is not connected. It looks for
        // this package's HomeFallbackService, by class name, among the enabled accessibility
        // services. The -1 argument requests all feedback types. Lookup errors leave
        // serviceEnabled false.
        if (interceptionAllowed && !(HomeFallbackService.instance != null)) {
            try {
                AccessibilityManager accessibility = (AccessibilityManager) this.activity.getSystemService("accessibility");
                if (accessibility != null) {
                    Iterator it = accessibility.getEnabledAccessibilityServiceList(-1).iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        ResolveInfo resolveInfo = ((AccessibilityServiceInfo) it.next()).getResolveInfo();
                        if (resolveInfo != null && resolveInfo.serviceInfo != null && this.activity.getPackageName().equals(resolveInfo.serviceInfo.packageName) && HomeFallbackService.class.getName().equals(resolveInfo.serviceInfo.name)) {
                            serviceEnabled = true;
                            break;
                        }
                    }
                }
            } catch (RuntimeException e2) {
            }
            // If the service is enabled but not connected, this overrides the earlier "not
            // connected" text with advice to toggle the service off and on.
            if (serviceEnabled) {
                control = "Android разрешил службу Home, но она сейчас не подключена. Выключите и снова включите «tvOS HOME: кнопка Home» в специальных возможностях. Если переключатель заблокирован, откройте помощь «Не удаётся включить службу Home».";
            }
        }
        return "ТВ: " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + "\n\n" + homeStatus + "\n\n" + control + "\n\nПроверьте кнопку Home из другого приложения, затем после перезагрузки ТВ. Системный выбор сам по себе не подтверждает поведение кнопки на этой прошивке.";
    }
}

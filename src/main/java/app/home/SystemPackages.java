package app.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.VpnService;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class SystemPackages {
    public final Activity activity;
    public final SharedPreferences prefs;

    public static final java.util.HashSet<String> knownVpnPackages = new java.util.HashSet<>(java.util.Arrays.asList(
            "com.happproxy", "su.happ.proxyutility", "com.wireguard.android", "de.blinkt.openvpn",
            "net.openvpn.openvpn", "com.v2ray.ang", "io.nekohasekai.sfa", "com.github.kr328.clash",
            "com.metacubex.clash.meta"
    ));

    public SystemPackages(Activity a) {this.activity = a; this.prefs = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);}

    // Показывает диалог выбора VPN-клиента среди установленных приложений с экраном запуска.
    public final void showVpnPicker() {
        PackageManager packageManager = activity.getPackageManager();
        java.util.HashSet<String> knownVpns = new java.util.HashSet<>(SystemPackages.knownVpnPackages);
        List<ResolveInfo> vpnServices = packageManager.queryIntentServices(new Intent(VpnService.SERVICE_INTERFACE), 0);
        for (ResolveInfo r : vpnServices) {
            if (r.serviceInfo != null && r.serviceInfo.enabled && android.Manifest.permission.BIND_VPN_SERVICE.equals(r.serviceInfo.permission))
                knownVpns.add(r.serviceInfo.packageName);
        }
        TreeMap<String, String> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        java.util.HashSet<String> processed = new java.util.HashSet<>();
        for (String category : new String[]{"android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER"}) {
            List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0);
            for (ResolveInfo r : activities) {
                if (r.activityInfo == null || !r.activityInfo.enabled) continue;
                String p = r.activityInfo.packageName;
                // Список кандидатов ограничен известными VPN и приложениями с VpnService; показываются только имеющие Launch Intent.
                if (p.equals(activity.getPackageName()) || !knownVpns.contains(p) || !processed.add(p) || buildLaunchIntent(p) == null)
                    continue;
                String label = r.loadLabel(packageManager).toString();
                // Ключ обеспечивает стабильную сортировку без столкновения приложений с одинаковым заголовком.
                visible.put(label + "\u0000" + p, p);
            }
        }
        if (visible.isEmpty()) {
            DialogHelper.showMessage(
                    activity,
                    "VPN-приложение не найдено",
                    "Установите или включите VPN-клиент с доступным экраном запуска, затем нажмите VPN снова. Подключение не изменено.",
                    "Понятно",
                    new StaticCacheTask(3)
            );
            return;
        }
        ArrayList<String> packages = new ArrayList<String>(visible.values());
        ArrayList<String> labels = new ArrayList<String>();
        int checked = -1;
        String currentPackage = prefs.getString("vpnPackage", "");
        for (int i = 0; i < packages.size(); i++) {
            String p = packages.get(i);
            try {
                labels.add(packageManager.getApplicationLabel(packageManager.getApplicationInfo(p, 0)).toString());
            } catch (PackageManager.NameNotFoundException e) {
                labels.add(p);
            }
            if (p.equals(currentPackage)) checked = i;
        }
        String[] labelsArray = labels.toArray(new String[0]);
        IndicatorDialogListener listener = new IndicatorDialogListener(this, packages, 8);
        DialogHelper.showList(
                activity,
                "Выберите VPN-приложение",
                "OK сохраняет выбор. Следующее нажатие VPN передаст команду выбранному клиенту или откроет его. Для смены клиента удерживайте OK на VPN.",
                labelsArray,
                checked,
                listener
        );
    }

    public final boolean isDirectControl() {return BenchmarkHost.readBoolean(getPrefs(), HomeUtils.hasValidLicense(activity), "extraVpnDirect");}

    // Показывает действия прямого управления выбранным VPN-клиентом или пояснение, если команда без интерфейса не поддержана.
    public final void openSelectedVpn() {
        if (!HomeUtils.hasValidLicense(activity)) return;
        String pkg = prefs.getString("vpnPackage", "");
        if (buildLaunchIntent(pkg) == null) {showVpnPicker(); return;}
        com.google.zxing.qrcode.encoder.ProfileStore cold = new com.google.zxing.qrcode.encoder.ProfileStore(getPrefs());
        cold.load();
        String restoredProfile = ((HomeConfig) cold.data).activeProfile;
        if (!"com.wireguard.android".equals(pkg) && buildToggleIntent(pkg, true) == null) {
            DialogHelper.showAcknowledge(
                    activity,
                    "VPN без открытия приложения",
                    "Для выбранного клиента команда без интерфейса не подтверждена. Сейчас поддержаны Happ с обработчиком toggle_without_ui и WireGuard с разрешением удалённого управления. Другие клиенты открываются обычным способом. Сменить клиент можно удержанием OK на кнопке VPN."
            );
            return;
        }
        java.util.ArrayList<String> controlActions = new java.util.ArrayList<String>();
        controlActions.add(isDirectControl() ? "Выключить прямое управление" : "Включить прямое управление");
        if ("com.wireguard.android".equals(pkg)) controlActions.add("Имя туннеля WireGuard");
        controlActions.add("Открыть выбранный VPN-клиент");
        String controlDetails = "com.wireguard.android".equals(pkg)
                ? "В WireGuard включите «Разрешить управление другими приложениями». Укажите имя уже существующего туннеля. tvOS HOME не читает конфигурацию и ключи. При первом управлении Android запросит отдельное разрешение. Команда включения или выключения выбирается явно: наличие другого VPN не считается состоянием этого туннеля."
                : "Happ сам обработает команду без открытия основного экрана. Клиент и настроенное подключение должны поддерживать эту команду. Разрешение на первое VPN-подключение остаётся обычным запросом Android.";
        DialogHelper.showList(
                activity,
                "VPN без открытия приложения",
            controlDetails,
            controlActions.toArray(new String[0]),
                -1,
                new VpnChoiceCallback(this, restoredProfile, pkg, 1)
        );
    }

    public final Intent buildToggleIntent(String pkg, boolean withoutUi) {
        if (!"com.happproxy".equals(pkg) && !"su.happ.proxyutility".equals(pkg)) return null;
        String action = withoutUi ? "happ://toggle_without_ui" : "happ://toggle";
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(action)).setPackage(pkg);
        // Сопоставление ограничено включённой экспортированной активностью из того же пакета Happ.
        ResolveInfo handler = activity.getPackageManager().resolveActivity(probe, 0);
        if (handler == null) return null;
        if (handler.activityInfo == null || !handler.activityInfo.enabled || !handler.activityInfo.exported || !pkg.equals(handler.activityInfo.packageName)) return null;
        String requiredPermission = handler.activityInfo.permission;
        if (requiredPermission != null && activity.checkSelfPermission(requiredPermission) != PackageManager.PERMISSION_GRANTED) return null;
        return probe.setComponent(new ComponentName(pkg, handler.activityInfo.name));
    }

    public final Intent buildLaunchIntent(String pkg) {
        PackageManager pm = activity.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
            if (!app.enabled) return null;
            // Приостановленное приложение не предлагается.
            if ((app.flags & 0x40000000) != 0) return null;
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            return null;
        }
        Intent leanbackIntent = pm.getLeanbackLaunchIntentForPackage(pkg);
        Intent intent = leanbackIntent == null ? pm.getLaunchIntentForPackage(pkg) : leanbackIntent;
        if (intent == null || intent.getComponent() == null || !pkg.equals(intent.getComponent().getPackageName())) return null;
        return intent.setPackage(pkg);
    }

    public final void showToast(String text) {Toast.makeText(activity, text, Toast.LENGTH_LONG).show();}
    public final SharedPreferences getPrefs() {return activity.getPreferences(Context.MODE_PRIVATE);}
    public final void clearSelectedVpn() {prefs.edit().remove("vpnPackage").apply(); showToast("Выбранный VPN-клиент недоступен. Выберите другой."); showVpnPicker();}

    public final Intent buildWireGuardTunnelIntent(String tunnelName, boolean enable) {
        if (tunnelName == null || !tunnelName.matches("[a-zA-Z0-9_=+.-]{1,15}")) return null;
        String action = enable ? "com.wireguard.android.action.SET_TUNNEL_UP" : "com.wireguard.android.action.SET_TUNNEL_DOWN";
        Intent probe = new Intent(action).setPackage("com.wireguard.android").putExtra("tunnel", tunnelName);
        // Сопоставление ограничено экспортированными получателями WireGuard с разрешением CONTROL_TUNNELS.
        for (ResolveInfo candidate : activity.getPackageManager().queryBroadcastReceivers(probe, 0)) {
            if (candidate.activityInfo == null || !candidate.activityInfo.enabled || !candidate.activityInfo.exported) continue;
            if (!"com.wireguard.android".equals(candidate.activityInfo.packageName)) continue;
            if (!"com.wireguard.android.permission.CONTROL_TUNNELS".equals(candidate.activityInfo.permission)) continue;
            return probe.setComponent(new ComponentName("com.wireguard.android", candidate.activityInfo.name));
        }
        return null;
    }

    public final void storeProfileValue(String expectedProfile, String key, String value) {
        if (!HomeUtils.hasValidLicense(activity)) return;
        try {
            com.google.zxing.qrcode.encoder.ProfileStore store = new com.google.zxing.qrcode.encoder.ProfileStore(getPrefs());
            store.load();
            if (!expectedProfile.equals(((HomeConfig) store.data).activeProfile)) return;
            store.load();
            if (store.blocked) {
                throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
            }
            HomeConfig state = store.editableCopy();
            state.findProfile(state.activeProfile).params.put(key, value);
            store.save(state, true, System.currentTimeMillis());
        } catch (RuntimeException e) {
            showToast("Не удалось сохранить настройку VPN");
        }
    }
}

package app.home;

import android.app.Activity;

public final class PrefActionRunnable implements Runnable {
	public final BenchmarkHost menu;
	public final boolean enabled;
	public final int action;

	public PrefActionRunnable(final BenchmarkHost menu, final boolean enabled, final int action) {
		this.action = action;
		this.menu = menu;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		switch (action) {
			case 0: {
				final BenchmarkHost m = menu;
				m.saveSetting("extraWidgetHome", Boolean.toString(!enabled));
				m.showExtrasMenu();
				break;
			}
			case 1: {
				if (enabled) {
					final BenchmarkHost m = menu;
					m.saveSetting("extraTvEnabled", "false");
					m.showExtrasMenu();
					break;
				}
				final BenchmarkHost m = menu;
				if (!m.isUsable()) {
					break;
				}
				final com.google.zxing.qrcode.encoder.ProfileStore p = m.profiles;
				p.load();
				final String profile = ((HomeConfig) p.data).activeProfile;
				final Activity act = m.activity;
				final android.content.pm.PackageManager pm = act.getPackageManager();
				// Ключ: подпись и пакет, чтобы список шёл по подписи без потери одинаково названных приложений.
				final java.util.TreeMap<String, String> labeled = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				final java.util.HashSet<String> seen = new java.util.HashSet<>();
				try {
					final String[] categories = {android.content.Intent.CATEGORY_LEANBACK_LAUNCHER, android.content.Intent.CATEGORY_LAUNCHER};
					for (String category : categories) {
						java.util.List<android.content.pm.ResolveInfo> infos = pm.queryIntentActivities(new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(category), 0);
						for (android.content.pm.ResolveInfo info : infos) {
							android.content.pm.ActivityInfo ai = info.activityInfo;
							if (ai == null) {
								continue;
							}
							if (!seen.add(ai.packageName)) {
								continue;
							}
							if (BenchmarkHost.launchIntentFor(act, ai.packageName) == null) {
								continue;
							}
							labeled.put(info.loadLabel(pm) + "\u0000" + ai.packageName, ai.packageName);
						}
					}
				} catch (java.lang.SecurityException e) {
					m.showToast("Список приложений сейчас недоступен.");
					break;
				}
				final java.util.ArrayList<String> ids = new java.util.ArrayList<>(labeled.values());
				final java.util.ArrayList<String> visible = new java.util.ArrayList<>();
				int selected = -1;
				for (String id : ids) {
					try {
						visible.add(pm.getApplicationLabel(pm.getApplicationInfo(id, 0)).toString());
					} catch (android.content.pm.PackageManager.NameNotFoundException e) {
						visible.add(id);
					}
					if (id.equals(BenchmarkHost.readString(m.prefs, "extraTvPackage"))) {
						selected = visible.size() - 1;
					}
				}
				if (ids.isEmpty()) {
					m.showToast("Нет доступных приложений для выбора.");
					break;
				}
				final java.lang.String[] labels = visible.toArray(new java.lang.String[0]);
				final ProfileAppSelectTask save = new ProfileAppSelectTask(m, profile, ids, 0);
				DialogHelper.showList(m.activity, "Приложение для ТВ-каналов", "Заменит только действие кнопки «ТВ-каналы». Выбор физического входа телевизора сохраняется.", labels, selected, save);
				break;
			}
			case 2: {
				final BenchmarkHost m = menu;
				m.cancelPending();
				m.saveSetting("extraBenchmark", Boolean.toString(!enabled));
				m.showExtrasMenu();
				break;
			}
			default: {
				if (enabled) {
					final BenchmarkHost m = menu;
					m.saveSetting("extraAutoStart", "false");
					m.showExtrasMenu();
					break;
				}
				final BenchmarkHost m = menu;
				if (!m.isUsable()) {
					break;
				}
				final com.google.zxing.qrcode.encoder.ProfileStore p = m.profiles;
				p.load();
				final String profile = ((HomeConfig) p.data).activeProfile;
				final Activity act = m.activity;
				final android.content.pm.PackageManager pm = act.getPackageManager();
				final java.util.TreeMap<String, String> labeled = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				final java.util.HashSet<String> seen = new java.util.HashSet<>();
				final String[] categories = {android.content.Intent.CATEGORY_LEANBACK_LAUNCHER, android.content.Intent.CATEGORY_LAUNCHER};
				for (String category : categories) {
					java.util.List<android.content.pm.ResolveInfo> infos = pm.queryIntentActivities(new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(category), 0);
					for (android.content.pm.ResolveInfo info : infos) {
						if (info.activityInfo == null) {
							continue;
						}
						if (!seen.add(info.activityInfo.packageName)) {
							continue;
						}
						if (BenchmarkHost.launchIntentFor(act, info.activityInfo.packageName) == null) {
							continue;
						}
						labeled.put(info.loadLabel(pm) + "\u0000" + info.activityInfo.packageName, info.activityInfo.packageName);
					}
				}
				final java.util.ArrayList<String> ids = new java.util.ArrayList<>(labeled.values());
				final java.util.ArrayList<String> visible = new java.util.ArrayList<>();
				// Первый пункт списка не соответствует пакету из ids.
				visible.add("Последнее приложение из tvOS HOME");
				for (String id : ids) {
					try {
						visible.add(pm.getApplicationLabel(pm.getApplicationInfo(id, 0)).toString());
					} catch (android.content.pm.PackageManager.NameNotFoundException e) {
						visible.add(id);
					}
				}
				final java.lang.String[] labels = visible.toArray(new java.lang.String[0]);
				final ProfileAppSelectTask save = new ProfileAppSelectTask(m, profile, ids, 1);
				DialogHelper.showList(m.activity, "Автозапуск приложения", "Один раз при следующем холодном запуске лаунчера. Перед открытием будет 5 секунд для отмены. Режим последнего приложения учитывает только запуски через tvOS HOME, без отслеживания других приложений.", labels, -1, save);
				break;
			}
		}
	}
}

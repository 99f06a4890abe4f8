/*
 * Handles a choice from the internet-wallpaper options list. It first checks that the host is
 * usable and that the url field still equals the active profile. Id 0 toggles rotation, 1 prompts
 * for an image link, 2 confirms clearing the links, and 4 requests an immediate download. Any
 * other id opens the interval picker. The manual download path cancels current work, zeroes the
 * profile's try and time records and is throttled to once per ten seconds per profile.
 */
package app.home;

import android.content.SharedPreferences;

import java.util.List;

public final class WallOptionsListener implements IndexCallback {
    public final BenchmarkHost owner;
    public final String url;
    public final boolean rotate;
    public final List<String> urls;

    public WallOptionsListener(BenchmarkHost owner, String url, boolean rotate, List<String> urls) {
        this.owner = owner;
        this.url = url;
        this.rotate = rotate;
        this.urls = urls;
    }

    @Override
    public void onIndexSelected(int id) {
        BenchmarkHost controller = owner;
        if (!controller.isUsable()) {
            return;
        }
        com.google.zxing.qrcode.encoder.ProfileStore store = controller.profiles;
        store.load();
        // The store is reloaded before comparing, so a profile switch made while the list was open
        // turns the click into a no-op.
        if (!url.equals(((HomeConfig) store.data).activeProfile)) {
            return;
        }
        if (id == 0) {
            // Switching rotation on with an empty link list is refused, while switching it off is
            // always allowed.
            if (!rotate && urls.isEmpty()) {
                controller.showToast("Сначала добавьте ссылку на изображение");
                return;
            }
            // The inverted flag is saved as the string "true" or "false", and then showExtrasMenu
            // is called.
            controller.saveSetting("extraWallRotation", Boolean.toString(!rotate));
            controller.showExtrasMenu();
            return;
        }

        if (id == 1) {
            SettingsConsumer task = new SettingsConsumer(controller, url, 3);
            DialogHelper.showTextInput(
                    controller.activity,
                    "Ссылка на изображение",
                    "Прямая HTTPS-ссылка без параметров и перенаправлений. Одна картинка — до 8 МиБ. Сайт-альбом вместо изображения не подойдёт.",
                    "",
                    1200,
                    task
            );
            return;
        }

        if (id == 2) {
            MultiActionRunnable task = new MultiActionRunnable(controller, url, 12);
            DialogHelper.showMessage(
                    controller.activity,
                    "Очистить ссылки?",
                    "Смена интернет-обоев выключится. Ваши локальные фото и скачанные компоненты сохранятся.",
                    "Очистить",
                    task
            );
            return;
        }

        if (id == 4) {
            // requested stays false unless rotation is enabled, at least one link parses, the
            // throttle allows it and the commit succeeds. Its value picks which toast appears.
            boolean requested = false;
            WallpaperDownloader background = controller.wallSource;
            if (background != null) {
                SharedPreferences preferences = background.prefs;
                boolean rotationEnabled = background.isRotationEnabled();
                if (rotationEnabled) {
                    boolean hasUrls;
                    try {
                        hasUrls = !ImageUrlValidator.parseImageUrls(
                                BenchmarkHost.readString(preferences, "extraWallUrls")
                        ).isEmpty();
                    } catch (IllegalArgumentException invalidUrl) {
                        // An unparsable URL list counts as no URLs
                        hasUrls = false;
                    }
                    if (hasUrls) {
                        com.google.zxing.qrcode.encoder.ProfileStore profileStore =
                                new com.google.zxing.qrcode.encoder.ProfileStore(preferences);
                        profileStore.load();
                        String profileId = ((HomeConfig) profileStore.data).activeProfile;
                        long now = System.currentTimeMillis();
                        String manualKey = profileId + ".manual";
                        long last = background.wallpaperPrefs.getLong(manualKey, 0L);
                        // Allows one manual request per 10 000 ms per profile, and now < last lets
                        // a clock moved backwards through. For example, with last = 1 000 000, now
                        // = 1 005 000 is refused and now = 1 010 000 passes.
                        if (now < last || now - last >= 10_000L) {
                            background.cancel();
                            SharedPreferences.Editor editor = background.wallpaperPrefs.edit()
                                    .putLong(manualKey, now)
                                    .putLong(profileId + ".try", 0L)
                                    .putLong(profileId + ".time", 0L)
                                    .putString(
                                            profileId + ".status",
                                            "Загрузка начнётся после закрытия настроек"
                                    );
                            // commit is used rather than apply, so requested reflects whether the
                            // reset of the try, time and status records was actually written.
                            requested = editor.commit();
                        }
                    }
                }
            }
            if (requested) {
                controller.showToast("Загрузка начнётся после закрытия настроек");
            } else {
                controller.showToast(
                        "Включите смену обоев и подождите несколько секунд перед повторной попыткой"
                );
            }
            return;
        }

        // Every id other than 0, 1, 2 and 4, including 3, reaches this interval list.
        String[] items = new String[]{
                "Каждый час",
                "Каждые 3 часа",
                "Каждые 6 часов",
                "Каждые 12 часов",
                "Раз в сутки"
        };
        IndicatorDialogListener task = new IndicatorDialogListener(controller, url, 7);
        DialogHelper.showList(
                controller.activity,
                "Интервал смены обоев",
                "Изменение применяется при следующем открытом главном экране, без фоновых будильников.",
                items,
                -1,
                task
        );
    }
}

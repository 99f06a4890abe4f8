package app.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import app.home.stubs.AdbdStub;
import app.home.stubs.LicenseServerStub;
import app.home.stubs.UpdateServerStub;
import ru.evrozo.home.MainActivity;

/**
 * Not a test: the README's way to try the app. Starts the stand-ins on this machine, then the app
 * on a TV screen with the apps of -Dapps (package:Label, comma-separated) installed, presses the keys
 * of -Dkeys (comma-separated) and writes the screen after the last one to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class TryApp {
    @Test
    public void run() throws Exception {
        try (UpdateServerStub updates = new UpdateServerStub(Files.createTempDirectory("updates").toFile(), 0);
             LicenseServerStub licences = new LicenseServerStub(0);
             AdbdStub adbd = new AdbdStub(0)) {
            System.setProperty("evrozo.update.base", updates.baseUrl());
            System.setProperty("evrozo.api.base", licences.baseUrl());
            System.setProperty("evrozo.adb.host", "127.0.0.1");
            System.setProperty("evrozo.adb.port", String.valueOf(adbd.server.getLocalPort()));
            for (final String app : System.getProperty("apps", "").split(",")) {
                if (!app.trim().isEmpty()) install(app.trim());
            }
            final MainActivity activity = AppRun.start();
            final String keys = System.getProperty("keys", "");
            for (final String key : keys.split(",")) {
                if (!key.trim().isEmpty()) AppRun.press(activity, key.trim());
            }
            final File png = new File(System.getProperty("png", "target/screen.png"));
            AppRun.writePng(AppRun.screen(activity), png);
            System.out.println("Screen written to " + png.getAbsolutePath());
        }
    }

    /** Installs "package:Label" as a launchable TV app, with LEANBACK_LAUNCHER and LAUNCHER entries. */
    private static void install(final String app) {
        final String pkg = app.split(":", 2)[0];
        final ComponentName main = new ComponentName(pkg, pkg + ".Main");
        final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final ActivityInfo info = packages.addActivityIfNotPresent(main);
        info.exported = true;
        info.applicationInfo.nonLocalizedLabel = info.nonLocalizedLabel = app.contains(":") ? app.split(":", 2)[1] : pkg;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        // A plain square in a colour of its own stands in for the app's icon.
        packages.setApplicationIcon(pkg, new ColorDrawable(Color.HSVToColor(new float[]{Math.floorMod(pkg.hashCode(), 360), 0.5f, 0.8f})));
    }
}

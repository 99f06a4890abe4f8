package app.home;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.home.stubs.AdbdStub;
import app.home.stubs.LicenseServerStub;
import app.home.stubs.UpdateServerStub;
import ru.evrozo.home.MainActivity;

/**
 * Not a test: the README's way to try the app. Starts the stand-ins on this machine, then the app
 * on a TV screen, presses the keys of -Dkeys (comma-separated) and writes the screen after the last
 * one to -Dpng.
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
}

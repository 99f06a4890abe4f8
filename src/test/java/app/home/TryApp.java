package app.home;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.evrozo.home.MainActivity;

/**
 * Not a test: the README's way to try the app. Starts it on a TV screen, presses the keys of
 * -Dkeys (comma-separated) and writes the screen after the last one to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class TryApp {
    @Test
    public void run() throws Exception {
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

/*
 * Serves two roles, chosen by which constructor built it. As a ResultCallback it writes auto-start
 * settings into the active profile. As a StatusReader it sets display brightness over an ADB shell
 * and waits for the display to report it. onResult casts payload to String and readStatus casts it
 * to BooleanSupplier, so each method works only with the matching constructor. readStatus checks
 * that supplier before every shell step and stops with an IOException once it returns false.
 */
package app.home;

import java.io.IOException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class BrightnessSetter implements StatusReader, ResultCallback {
    public final Object payload;
    public final int brightness;

    public BrightnessSetter(final IndexMatchSupplier payload, final int brightness) {
        this.payload = payload;
        this.brightness = brightness;
    }

    public BrightnessSetter(final String payload, final int brightness) {
        this.payload = payload;
        this.brightness = brightness;
    }

    @Override
    public void onResult(final HomeConfig x) {
        x.findProfile(x.activeProfile).params.put("extraAutoStart", "true");
        // extraAutoLast is "true" only when brightness is 0, and "false" for any other value.
        x.findProfile(x.activeProfile).params.put("extraAutoLast", Boolean.toString(brightness == 0));
        x.findProfile(x.activeProfile).params.put("extraAutoPackage", (String) payload);
    }

    @Override
    public int readStatus(final AdbShellClient conn) throws IOException, InterruptedException {
        final BooleanSupplier superseded = (BooleanSupplier) payload;
        if (!superseded.getAsBoolean()) {
            throw new IOException("Brightness request superseded");
        }
        // Reads the display state once before changing it.
        BacklightProbe.parseBacklight(conn.runShell("dumpsys display"));

        if (!superseded.getAsBoolean()) {
            throw new IOException("Brightness request superseded");
        }
        // Locale.ROOT keeps a dot as the decimal separator, so brightness 40 becomes 40 / 100f and
        // is sent as 0.40.
        conn.runShell("cmd display set-brightness " + String.format(Locale.ROOT, "%.2f", brightness / 100f));
        // Polls at most four times, sleeping 250 ms before each read, and accepts a reading within
        // 3 of the target: for 40, any parsed value from 37 to 43 is returned.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (!superseded.getAsBoolean()) {
                throw new IOException("Brightness request superseded");
            }
            Thread.sleep(250L);
            final int lastPercent = BacklightProbe.parseBacklight(conn.runShell("dumpsys display"));
            if (Math.abs(lastPercent - brightness) <= 3) {
                return lastPercent;
            }
        }
        throw new IOException("Display did not confirm brightness");
    }
}

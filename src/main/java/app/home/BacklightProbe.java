/*
 * Reads a screen backlight level out of a text dump and starts a licensed probe whose result is
 * reported to a StateListener. parseBacklight converts a 0..1 fraction found in the dump into a
 * whole percentage. startProbe schedules a timeout action and runs a LocationTask on one of two
 * single-thread executors. Both receive the same completed flag, result reference and callback,
 * and the task is also handed the timeout future. probeWithFallback first checks the license and
 * the supplied predicate, then tries an accessibility lock-screen action, and starts the probe in
 * PIN-required mode only when that action does not succeed.
 */
package app.home;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.evrozo.home.HomeFallbackService;

public abstract class BacklightProbe {
    /**
     * Each probe mode has its own single-thread executor, so probes of one mode run one at a time
     * in submission order, and a PIN-required probe never queues behind a foreground one.
     */
    public static final ExecutorService foregroundExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ScheduledExecutorService timeoutScheduler = Executors.newSingleThreadScheduledExecutor();

    public static int parseBacklight(String dump) throws IOException {
        // Only the first mActualBacklight match is used, and mBrightnessState is consulted only
        // when there is none; if neither key is present the dump is rejected with an IOException.
        Matcher matcher = Pattern.compile("mActualBacklight=([0-9.]+)").matcher(dump);
        if (matcher.find()) {
            return parseBacklightValue(matcher.group(1));
        }
        Matcher brightnessMatcher = Pattern.compile("mBrightnessState=([0-9.]+)").matcher(dump);
        if (brightnessMatcher.find()) {
            return parseBacklightValue(brightnessMatcher.group(1));
        }
        throw new IOException("No confirmed backlight value");
    }

    public static int parseBacklightValue(String rawValue) throws IOException {
        float value = Float.parseFloat(rawValue);
        // Only fractions in 0..1 are accepted, so values in other units are refused rather than
        // misread. Example: 0.456 becomes 45.6, which rounds to 46; 0.0 gives 0 and 1.0 gives 100.
        if (value < 0.0f || value > 1.0f) {
            throw new IOException("Unsupported backlight units");
        }
        return Math.round(100.0f * value);
    }

    public static void startProbe(Context context, StatusReader job, StateListener callback, boolean isPinRequired) {
        // Without a license the callback gets code 6, posted to the main thread, and no timeout or
        // task is created.
        if (!HomeUtils.hasValidLicense(context)) {
            mainHandler.post(new DelayedAction(callback, 6));
            return;
        }
        // The task keeps the application context instead of the caller's context.
        Context context2 = context.getApplicationContext();
        AtomicBoolean completed = new AtomicBoolean();
        AtomicReference probeResult = new AtomicReference();
        // The timeout action (code 3) shares the completed flag and result reference with the task
        // created below.
        ActionRunnable timeout = new ActionRunnable(completed, callback, probeResult, 3);

        // PIN-required probes time out after 7 seconds and others after 67. The mode also picks
        // the executor, and the future is passed to the task.
        ScheduledFuture timeoutFuture = timeoutScheduler.schedule(timeout, isPinRequired ? 7L : 67L, TimeUnit.SECONDS);
        (isPinRequired ? backgroundExecutor : foregroundExecutor).execute(new LocationTask(completed, context2, isPinRequired, probeResult, job, timeoutFuture, callback));
    }

    public static void probeWithFallback(Context context, BooleanSupplier globalProbe, StateListener callback) {
        // An unlicensed call here reports code 0, unlike startProbe, which reports 6.
        if (!HomeUtils.hasValidLicense(context)) {
            mainHandler.post(new DelayedAction(callback, 0));
            return;
        }

        // When the predicate is false the callback gets code 4. The same predicate is wrapped in
        // the DispatchListener passed to the probe below.
        if (!globalProbe.getAsBoolean()) {
            mainHandler.post(new DelayedAction(callback, 4));
            return;
        }

        boolean z = false;
        // The lock action needs a live service instance and API 28 or later. A RuntimeException
        // from it is swallowed and leaves z false, so control falls through to the probe.
        try {
            // 8 = AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
            if (HomeFallbackService.instance != null && Build.VERSION.SDK_INT >= 28 && HomeFallbackService.instance.performGlobalAction(8)) {
                z = true;
            }
        } catch (RuntimeException unused) {
        }
        // A successful lock action reports code 5 and skips the probe entirely.
        if (z) {
            mainHandler.post(new DelayedAction(callback, 5));
            return;
        }
        // The fallback always runs in PIN-required mode, so it gets the 7-second timeout and the
        // background executor.
        startProbe(context, new DispatchListener(globalProbe, 2), callback, true);
    }
}

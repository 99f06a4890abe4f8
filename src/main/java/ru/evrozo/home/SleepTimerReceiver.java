/*
 * Handles the sleep-timer broadcast once per schedule. After checking the action and the license,
 * it claims the deadline inside a lock on DrawUtils.class. The claim requires the deadline to
 * match the stored schedule, the same boot count, and the elapsed time to have passed; it then
 * removes the schedule and records the attempt. Only a claimed deadline starts BacklightProbe,
 * kept alive through goAsync, and SleepTimerCallback receives the pending result.
 */
package ru.evrozo.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import app.home.DrawUtils;
import app.home.BacklightProbe;
import app.home.HomeUtils;
import app.home.SleepAttemptCheck;
import app.home.SleepTimerCallback;

/** Receives the scheduled sleep timer and sends the standby command once. */
public final class SleepTimerReceiver extends BroadcastReceiver {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !"ru.evrozo.home.SLEEP_TIMER".equals(intent.getAction()) || !HomeUtils.hasValidLicense(context)) return;
        long deadline = intent.getLongExtra("deadline", 0L); boolean claimed;
        // The lock plus key removal make a duplicate delivery see a scheduled value of 0, which no
        // nonzero deadline matches.
        synchronized (DrawUtils.class) {
            SharedPreferences prefs = context.getSharedPreferences("premium-control", Context.MODE_PRIVATE);
            long scheduled = prefs.getLong("sleep-elapsed", 0L);
                        // The defaults -2 and -1 differ, so a missing boot count never matches.
                        // The claim succeeds only if the synchronous commit writes.
                        claimed = deadline != 0L && deadline == scheduled &&
                                prefs.getInt("sleep-boot", -2) == Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1) &&
                                SystemClock.elapsedRealtime() >= scheduled &&
                                prefs.edit().remove("sleep-elapsed").remove("sleep-boot").putLong("sleep-attempt", deadline).putString("power-error", "Таймер начал отправку команды ожидания. Итог не подтверждён; автоматического повтора не будет.").commit();
        }
        if (!claimed) return;
        PendingResult result = goAsync();
        try {
            BacklightProbe.probeWithFallback(context, new SleepAttemptCheck(context, deadline), new SleepTimerCallback(context, deadline, result));
        } catch (RuntimeException start) {
            // A probe that fails to start is recorded as unsuccessful, and the broadcast is
            // finished even if recording throws.
            try { DrawUtils.recordSleepTimerResult(context, deadline, false); } finally { result.finish(); }
        }
    }
}

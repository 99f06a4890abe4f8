/*
 * Runs one of five background jobs chosen by kind, each acting on the NamePresenter passed in.
 * Kind 0 and every kind above 3 hand off to the presenter's own backup methods. Kind 1 parses the
 * stored backup copy and posts the result to the main thread. Kind 2 applies the latest due
 * schedule entry to the active profile, and kind 3 turns off the start-up profile prompt. The
 * "personal-schedule-check" preference is the checkpoint shared between runs of kind 2: only slots
 * after it and up to now are considered.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final NamePresenter host;

    public BackgroundTask2(NamePresenter host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        NamePresenter backup = this.host;
        switch (kind) {
            case 0:
                backup.backupToDevice();
                return;
            case 1: {
                AtomicBoolean running = backup.operationRunning;
                HomeConfig config = null;
                try {
                    // A missing or unreadable copy, or one that fails to parse, leaves config
                    // null, and the SettingsTask posted below still runs with that null.
                    config = HomeConfig.load(new ByteArrayInputStream(new BackupFile(backup.activity.getNoBackupFilesDir()).readCopy()));
                } catch (IOException | RuntimeException e) {
                    config = null;
                } catch (Throwable th) {
                    // The running flag is cleared on every exit, including errors that are
                    // rethrown, so a later operation is not left blocked.
                    running.set(false);
                    throw th;
                }
                running.set(false);
                backup.mainHandler.post(new SettingsTask(backup, config, 2));
                return;
            }
            case 2: {
                com.google.zxing.qrcode.encoder.ProfileStore store = backup.store;
                store.load();
                // Nothing happens while the store is blocked or no schedules exist, and the
                // checkpoint is left unchanged in that case.
                if (!store.blocked && !((HomeConfig) store.data).schedules.isEmpty()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    SharedPreferences prefs = (SharedPreferences) store.source;
                    // With no stored checkpoint the default is now, so the first run finds nothing
                    // due and just records now; slots from before that first run are never
                    // applied.
                    long lastCheck = prefs.getLong("personal-schedule-check", currentTimeMillis);
                    // Clock moved backwards: only reset the checkpoint
                    if (currentTimeMillis < lastCheck) {
                        prefs.edit().putLong("personal-schedule-check", currentTimeMillis).apply();
                        return;
                    }
                    HomeConfig config = (HomeConfig) store.data;
                    TimeZone timeZone = TimeZone.getDefault();
                    PendingRequest latestDue = null;
                    if (lastCheck < currentTimeMillis) {
                        Calendar instance = Calendar.getInstance(timeZone);
                        instance.setTimeInMillis(currentTimeMillis);
                        for (ScheduleEntry entry : config.schedules) {
                            if (entry.enabled) {
                                // Looks at today and the seven days before it, so a slot missed
                                // for up to a week is still found; for example, minuteOfDay 450
                                // gives 07:30 on each of those days. The Calendar fields used are
                                // 6 day of year, 11 hour of day, 12 minute, 13 second, 14
                                // millisecond and 7 day of week.
                                for (int i = 0; i < 8; i++) {
                                    Calendar calendar = (Calendar) instance.clone();
                                    calendar.add(6, -i);
                                    calendar.set(11, entry.minuteOfDay / 60);
                                    calendar.set(12, entry.minuteOfDay % 60);
                                    calendar.set(13, 0);
                                    calendar.set(14, 0);
                                    // Day bit: Monday is bit 0, Sunday is bit 6
                                    if ((entry.daysMask & (1 << ((calendar.get(7) + 5) % 7))) != 0) {
                                        long timeInMillis = calendar.getTimeInMillis();
                                        // Only slots after the checkpoint and no later than now
                                        // count, and across all enabled entries the latest such
                                        // slot wins; its title is the profile name applied below.
                                        if (timeInMillis > lastCheck && timeInMillis <= currentTimeMillis) {
                                            if (latestDue == null || timeInMillis > latestDue.expiresAt) {
                                                latestDue = new PendingRequest(entry.title, timeInMillis);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (latestDue != null) {
                        String activeProfile = ((HomeConfig) store.data).activeProfile;
                        String scheduledProfile = (String) latestDue.holder;
                        // If the due profile is already active, only the checkpoint moves forward.
                        if (scheduledProfile.equals(activeProfile)) {
                            prefs.edit().putLong("personal-schedule-check", currentTimeMillis).apply();
                            return;
                        }
                        // The change goes through an editable copy that is saved with the current
                        // time; this path writes no checkpoint itself.
                        HomeConfig updated = store.editableCopy();
                        updated.activeProfile = scheduledProfile;
                        store.save(updated, true, currentTimeMillis);
                        backup.onChanged.run();
                        backup.showToast("Применён профиль по расписанию");
                        return;
                    }
                    // Nothing was due: the checkpoint moves to now, so the next check looks only at
                    // slots after this one.
                    prefs.edit().putLong("personal-schedule-check", currentTimeMillis).apply();
                    return;
                }
                return;
            }
            case 3:
                backup.activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("ask-profile-start", false).apply();
                return;
            default:
                backup.saveCopyOnDevice();
                return;
        }
    }
}

/*
 * Inspects up to five known preinstalled apps through an AdbShellClient shell session, either to
 * report their state or to build a list of actions. Both modes list packages for user 0 and look
 * only at the first five entries of CleanupController.BLOATWARE_PACKAGES that appear there. They
 * treat an enabled-state value of 1 or less as enabled. Mode 0 compares against a snapshot stored
 * in "cleanup-audit-snapshot" and posts a text report. The other mode reconciles restore records
 * in controller.prefs and hands indices and labels to an ActionRunnable on the UI thread.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PackageStateTask implements Runnable {
    public final CleanupController owner;
    public final int mode;

    public PackageStateTask(CleanupController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                CleanupController controller = this.owner;
                Context context = controller.activity;
                AtomicBoolean running = CleanupController.running;
                try {
                    try (AdbShellClient client = new AdbShellClient(context)) {
                        // Shell output entries have the form "package:name", so the set holds
                        // those prefixed tokens and the lookups below add the same prefix.
                        Set<String> installed = new HashSet<>(Arrays.asList(client.runShell("pm list packages --user 0").split("\\s+")));
                        StringBuilder report = new StringBuilder();
                        SharedPreferences audit = context.getSharedPreferences("cleanup-audit-snapshot", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = audit.edit();
                        int changed = 0;
                        int i = 0;
                        while (true) {
                            String[] packages = CleanupController.BLOATWARE_PACKAGES;
                            if (i >= 5) {
                                break;
                            }
                            String pkg = packages[i];
                            if (installed.contains("package:" + pkg)) {
                                int enabled = client.getPackageEnabledState(pkg);
                                report.append(CleanupController.BLOATWARE_LABELS[i]);
                                report.append(enabled <= 1 ? ": включено" : ": отключено");
                                // A package with no snapshot entry yet gets no change mark. Only a
                                // flip between enabled and disabled counts: stored 2 with current
                                // 0 compares false with true and counts as a change, while stored
                                // 0 with current 1 does not.
                                if (audit.contains(pkg)) {
                                    boolean changedSinceLastOpen = (audit.getInt(pkg, -1) <= 1) != (enabled <= 1);
                                    if (changedSinceLastOpen) {
                                        report.append(" · изменилось после проверки");
                                        changed++;
                                    }
                                }
                                // The snapshot is rewritten for every installed package checked,
                                // so the next run compares against this one.
                                editor.putInt(pkg, enabled);
                                if (controller.prefs.contains(pkg)) {
                                    report.append(" · есть запись для возврата");
                                }
                                report.append("\n");
                            }
                            i++;
                        }
                        // commit() writes synchronously. A failed write becomes an IOException, so
                        // the failure message is posted instead of a report whose snapshot was not
                        // saved.
                        if (!editor.commit()) {
                            throw new IOException("Snapshot save failed");
                        }
                        // The report is empty only when none of the checked packages is installed.
                        controller.postMessage(report.length() == 0 ? "Поддерживаемые приложения не найдены." : "Состояние поддерживаемых приложений:\n\n" + report + "\nИзменений с последней проверки: " + changed + ". Снимок хранится только на ТВ. Проверка не меняет приложения и не измеряет скорость.");
                    }
                } catch (Exception e) {
                    controller.postMessage("Не удалось проверить состояние. Проверьте отладку и подтвердите запрос на ТВ. На некоторых устройствах локальное подключение недоступно.");
                } finally {
                    // Cleared in finally, on success and on every exception alike.
                    running.set(false);
                }
                return;
            default:
                CleanupController controller2 = this.owner;
                Activity activity = controller2.activity;
                AtomicBoolean runningFlag = CleanupController.running;
                SharedPreferences saved = controller2.prefs;
                try {
                    try (AdbShellClient client = new AdbShellClient(activity)) {
                        Set<String> installed = new HashSet<>(Arrays.asList(client.runShell("pm list packages --user 0").split("\\s+")));
                        List<Integer> targetIndices = new ArrayList<>();
                        List<String> labels = new ArrayList<>();
                        int i2 = 0;
                        while (true) {
                            String[] packages = CleanupController.BLOATWARE_PACKAGES;
                            if (i2 >= 5) {
                                break;
                            }
                            String pkg = packages[i2];
                            if (installed.contains("package:" + pkg)) {
                                int enabled = client.getPackageEnabledState(pkg);
                                // A restore record whose stored state equals the current state is
                                // stale. It is removed and committed, and the package is then
                                // handled as having no record.
                                boolean supported = saved.contains(pkg);
                                if (supported && saved.getInt(pkg, -1) == enabled) {
                                    if (!saved.edit().remove(pkg).commit()) {
                                        throw new IOException("Save failed");
                                    }
                                    supported = false;
                                }
                                // A package with a record gets a Return action, and one without a
                                // record gets a Disable action only while it is enabled, so a
                                // disabled package with no record is left out. For example, record
                                // 0 with current 2 gives Return, and record 0 with current 0 drops
                                // the record and gives Disable.
                                if (supported || enabled <= 1) {
                                    String prefix = supported ? "Вернуть: " : "Отключить: ";
                                    targetIndices.add(Integer.valueOf(i2));
                                    labels.add(prefix + CleanupController.BLOATWARE_LABELS[i2]);
                                }
                            }
                            i2++;
                        }
                        // targetIndices and labels stay parallel: each index points into
                        // BLOATWARE_PACKAGES and BLOATWARE_LABELS for the label at the same
                        // position.
                        activity.runOnUiThread(new ActionRunnable(controller2, targetIndices, labels, 12));
                    }
                } catch (Exception e2) {
                    controller2.postMessage("Не удалось подключиться к отладке на ТВ. Проверьте, включена ли отладка и появился ли запрос разрешения. На некоторых устройствах локальное подключение недоступно.");
                } finally {
                    // Cleared in finally, whether the action list was handed off or the connection
                    // failed.
                    runningFlag.set(false);
                }
                return;
        }
    }
}

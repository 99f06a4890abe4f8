/*
 * Runs on completion of an install or update check and turns a result code into a user message.
 * Every branch clears the checker's checkRunning flag first and shows a toast only if the checker
 * is visible. Codes 0, 1 and 2 each have their own message, and any other code falls to a generic
 * preparation-failure message.
 */
package app.home;

public final class InstallResultRunnable implements Runnable {
    public final int action;
    public final UpdateChecker state;

    public InstallResultRunnable(UpdateChecker updateChecker, int result) {
        this.action = result;
        this.state = updateChecker;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                UpdateChecker updateChecker = this.state;
                // The flag is cleared before the visibility check, so a new check is unblocked
                // even when no toast can be shown.
                updateChecker.checkRunning = false;
                if (updateChecker.isVisible()) {
                    updateChecker.showToast("Обновление установлено");
                }
                return;
            }
            case 1: {
                UpdateChecker updateChecker = this.state;
                updateChecker.checkRunning = false;
                if (updateChecker.isVisible()) {
                    updateChecker.showToast("Не удалось подтвердить установку. Проверьте версию в «О приложении»");
                }
                return;
            }
            case 2: {
                UpdateChecker updateChecker = this.state;
                updateChecker.checkRunning = false;
                if (updateChecker.isVisible()) {
                    updateChecker.showToast("Обновление уже установлено");
                }
                return;
            }
            default: {
                UpdateChecker updateChecker = this.state;
                updateChecker.checkRunning = false;
                if (updateChecker.isVisible()) {
                    updateChecker.showToast(
                            "Не удалось подготовить проверенное обновление. Повторите в настройках"
                    );
                }
            }
        }
    }
}

package app.home;

/**
 * The ADB requests HomeUtils.switchToHome makes to read and change the TV's Home activity, over
 * the shell of an approved local debug connection.
 */
public final class HomeCallback {
    public final Object handover;
    public final Object shell;

    public HomeCallback(HomeHandover handover, AdbShellClient shell) {
        this.handover = handover;
        this.shell = shell;
    }

    /**
     * The Home activity Android resolves now, as package/class. The short form "pkg/.Cls" is
     * expanded to "pkg/pkg.Cls"; the system chooser comes back as "android/…".
     */
    public final String currentHomeActivity() throws java.io.IOException, InterruptedException {
        String output = ((AdbShellClient) shell).runShell("cmd package resolve-activity --brief --user 0 -a android.intent.action.MAIN -c android.intent.category.HOME");
        String line = output.substring(output.lastIndexOf('\n') + 1).trim();
        int slash = line.indexOf('/');
        if (slash > 0 && line.startsWith(".", slash + 1)) {
            line = line.substring(0, slash + 1) + line.substring(0, slash) + line.substring(slash + 1);
        }
        return line;
    }

    public final void setHomeActivity(String component) throws java.io.IOException, InterruptedException {
        ((AdbShellClient) shell).runShell("cmd package set-home-activity --user 0 " + component);
    }

    /** Puts the stock launcher back into the saved state: 0 default, 1 enabled. */
    public final void restoreLauncherState(int state) throws java.io.IOException, InterruptedException {
        ((AdbShellClient) shell).runShell("pm " + CleanupController.DISABLE_MODES[state] + " --user 0 com.google.android.tvlauncher");
    }
}

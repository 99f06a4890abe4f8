/*
 * Small strategy object chosen by probeKind. It reads a status through an ADB shell, resets
 * profile layout settings, and serves as the Base64 encoder for the adblib library.
 */
package app.home;

import java.io.IOException;

public final class ShellProbe implements StatusReader, ResultCallback, com.tananaev.adblib.AdbBase64 {
    public final int probeKind;

    public ShellProbe(int probeKind) {
        this.probeKind = probeKind;
    }

    @Override
    public int readStatus(AdbShellClient shell) throws IOException, InterruptedException {
        switch (probeKind) {
            case 0:
                // Kind 0 returns the value BacklightProbe parses from the display dump; every
                // other kind only checks the shell identity.
                return BacklightProbe.parseBacklight(shell.runShell("dumpsys display"));
            default:
                String identity = shell.runShell("id -u");
                // On Android uid 2000 is the shell user and 0 is root; any other answer becomes an
                // IOException, and -1 then only signals success.
                if (!"2000".equals(identity) && !"0".equals(identity)) {
                    throw new IOException("Local shell unavailable");
                }
                return -1;
        }
    }

    @Override
    public void onResult(HomeConfig d) {
        switch (probeKind) {
            case 2:
                d.findProfile(d.activeProfile).params.put("extraStatusLayout", "false");
                d.findProfile(d.activeProfile).params.put("statusWifiPosition", "0");
                d.findProfile(d.activeProfile).params.put("statusVpnPosition", "0");
                break;
            default:
                d.findProfile(d.activeProfile).params.put("extraControlLayout", "false");
                d.findProfile(d.activeProfile).params.put("controlOrder", "");
                break;
        }
    }

    // Kind 4 is the Base64 encoder the ADB key pair uses for the public key it sends.
    @Override
    public String encodeToString(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}

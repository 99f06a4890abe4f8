/*
 * Opens an authenticated ADB connection over TCP and runs shell commands through it, returning
 * their output only when the command exits with status 0. The constructor first loads or creates
 * an RSA key pair kept in the no-backup files directory, then connects the socket and performs the
 * ADB handshake. Once constructed, runShell and getPackageEnabledState can be called on the open
 * connection, and getPackageEnabledState parses dumpsys output obtained through runShell. close
 * releases both the socket and the connection.
 */
package app.home;

import android.content.Context;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdbShellClient implements AutoCloseable {
    public final AdbConnection connection;
    /**
     * Created unconnected with the object, so the constructor's failure path and close() always
     * have a socket to close.
     */
    public final Socket socket = new Socket();

    public AdbShellClient(Context context) throws IOException, InterruptedException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Defaults the handshake timeout to 60 s, which also caps the connect timeout at 5000 ms.
        this(context, 60);
    }

    public AdbShellClient(Context context, int timeoutSeconds)
            throws IOException, InterruptedException, NoSuchAlgorithmException, InvalidKeySpecException {
        File keyDir = context.getNoBackupFilesDir();
        File privateKeyFile = new File(keyDir, "local-adb.key");
        File publicKeyFile = new File(keyDir, "local-adb.pub");
        ShellProbe probe = new ShellProbe(4);
        
        AdbCrypto keyPair;
        // Locks on the class so two constructors running at once cannot both find the key files
        // missing and write different key pairs.
        synchronized (AdbShellClient.class) {
            // Both files must exist; if either is missing, a new pair is generated and both files
            // are rewritten.
            if (privateKeyFile.isFile() && publicKeyFile.isFile()) {
                keyPair = AdbCrypto.loadAdbKeyPair(probe, privateKeyFile, publicKeyFile);
            } else {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048);
                java.security.KeyPair pair = keyGen.genKeyPair();
                keyPair = AdbCrypto.loadAdbKeyPair(probe, pair);
                
                FileOutputStream privateOut = new FileOutputStream(privateKeyFile);
                FileOutputStream publicOut = new FileOutputStream(publicKeyFile);
                // Persists the generated keys so that later runs take the loading branch above and
                // present the same key pair.
                privateOut.write(pair.getPrivate().getEncoded());
                publicOut.write(pair.getPublic().getEncoded());
                privateOut.close();
                publicOut.close();
            }
        }

        try {
            // The connect timeout is capped at 5000 ms: 3 s gives 3000 ms, and 60 s gives 5000 ms.
            // The TV's own adbd; the evrozo.adb.host / evrozo.adb.port properties point it elsewhere.
            socket.connect(new InetSocketAddress(System.getProperty("evrozo.adb.host", "127.0.0.1"), Integer.getInteger("evrozo.adb.port", 5555)), Math.min(5000, timeoutSeconds * 1000));
            // Blocking socket reads give up after 70 s instead of waiting forever.
            socket.setSoTimeout(70000);
            connection = AdbConnection.create(socket, keyPair);
            // A false result means the handshake was not accepted within timeoutSeconds.
            if (!connection.connect(timeoutSeconds, TimeUnit.SECONDS, false)) {
                throw new IOException("Debugging denied");
            }
        } catch (Exception e) {
            // Closes the socket before rethrowing, so a failed constructor leaves no open socket
            // behind.
            socket.close();
            throw e;
        }
    }

    public final String runShell(String command) throws IOException, InterruptedException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        AdbConnection conn = connection;
        // The echo reports the exit status of the user's command, so the output ends with a marker
        // such as __TVOS_EXIT_0 or __TVOS_EXIT_1.
        String fullCommand = "shell:" + command + "; echo __TVOS_EXIT_$?";
        
        // Opens the shell stream; a refused open throws.
        AdbStream stream = conn.open(fullCommand);

        reading:
        {
            try {
                byte[] chunk;
                // An IOException once the stream is closed marks the end of output. More than 2097152
                // bytes aborts, and any failure closes the stream.
                do {
                    try {
                        chunk = stream.read();
                    } catch (IOException e) {
                        // An IOException while the stream is still open is a real read failure,
                        // not the end of output.
                        if (!stream.isClosed()) throw e;
                        break reading;
                    }
                    outputStream.write(chunk);
                } while (outputStream.size() <= 2097152);
                throw new IOException("Response too large");
            } catch (Throwable e) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    // Keeps the original failure as the thrown exception and attaches any close
                    // error to it.
                    e.addSuppressed(closeError);
                }
                throw e;
            }
        }
        // The normal end-of-output path closes the stream as well.
        stream.close();
        
        // Decoding once after all chunks arrive keeps multi-byte characters that span two chunks
        // intact.
        String result = outputStream.toString("UTF-8").trim();
        if (!result.endsWith("__TVOS_EXIT_0")) {
            throw new IOException("Command failed");
        }
        // Example: the output "ok\n__TVOS_EXIT_0" returns "ok", while "err\n__TVOS_EXIT_1" fails
        // the check above and throws.
        return result.substring(0, result.length() - "__TVOS_EXIT_0".length()).trim();
    }

    public final int getPackageEnabledState(String packageName) throws IOException, InterruptedException {
        // Matches the first line that starts with "User 0:" and contains enabled= followed by a
        // single digit from 0 to 4; "[^\n]*?" keeps the match on that one line.
        Pattern pattern = Pattern.compile("User 0: [^\\n]*?\\benabled=([0-4])\\b");
        Matcher matcher = pattern.matcher(runShell("dumpsys package " + packageName));
        if (!matcher.find()) {
            throw new IOException("State unavailable");
        }
        return Integer.parseInt(matcher.group(1));
    }

    @Override
    public final void close() throws IOException {
        AdbConnection conn = connection;
        try {
            // The connection is still closed in the finally block when closing the socket throws.
            socket.close();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }
}

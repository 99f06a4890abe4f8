package app.home.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the TV's own debug daemon (adbd with network debugging on), which AdbShellClient
 * reaches at 127.0.0.1:5555 (or where the system properties evrozo.adb.host / evrozo.adb.port
 * point it; tests start this stand-in on port 0 and set evrozo.adb.port to its port). It speaks
 * the ADB wire protocol (24-byte little-endian headers: CNXN, AUTH, OPEN, OKAY, WRTE, CLSE): it asks for the client's RSA signature, takes the public
 * key when the signature is from an unknown key and approves it as a user tapping "Allow" on the
 * TV would (unless {@link #approve} is false; then it never confirms, as an unanswered prompt),
 * and later accepts signatures from approved keys. Every "shell:" stream gets the command's
 * output followed by the exit marker the client waits for ("__TVOS_EXIT_0"), then is closed. The
 * commands are recorded in {@link #commands} without the appended echo. The output of a command
 * is taken from {@link #outputs} (empty when absent); "id -u" prints 2000, the shell user.
 *
 * <p>From the command line: {@code java app.home.stubs.AdbdStub [port]} (default 5555).
 */
public final class AdbdStub implements AutoCloseable {
    static final int CNXN = 0x4e584e43;
    static final int AUTH = 0x48545541;
    static final int OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f;
    static final int CLSE = 0x45534c43;
    static final int WRTE = 0x45545257;
    static final int VERSION = 0x01000000;
    static final int MAX_DATA = 4096;
    static final String EXIT_SUFFIX = "; echo __TVOS_EXIT_$?";

    public final ServerSocket server;
    /** Shell commands received so far, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** Output printed by a command before the exit marker. */
    public final Map<String, String> outputs = Collections.synchronizedMap(new HashMap<>());
    /** When set, answers each command instead of {@link #outputs} (for a TV whose state changes). */
    public volatile java.util.function.UnaryOperator<String> answer;
    /** Whether a new key is approved; false leaves the client waiting as on an unanswered prompt. */
    public volatile boolean approve = true;
    final List<BigInteger[]> approvedKeys = Collections.synchronizedList(new ArrayList<>());
    final SecureRandom random = new SecureRandom();

    /** Listens on the given port of 127.0.0.1. */
    public AdbdStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        outputs.put("id -u", "2000");
        Thread acceptor = new Thread(this::acceptLoop, "adbd-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public AdbdStub() throws IOException {
        this(5555);
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread session = new Thread(() -> serve(socket), "adbd-stub-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] token = new byte[20];
            boolean connected = false;
            int nextId = 1;
            while (true) {
                ByteBuffer header = ByteBuffer.wrap(readFully(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
                int command = header.getInt();
                int arg0 = header.getInt();
                int arg1 = header.getInt();
                byte[] payload = readFully(in, header.getInt());
                if (command == CNXN) {
                    random.nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (command == AUTH && arg0 == 2) {
                    if (isSignedByApprovedKey(payload, token)) {
                        connected = true;
                        send(out, CNXN, VERSION, MAX_DATA, "device::\0".getBytes(StandardCharsets.UTF_8));
                    } else {
                        // An unknown key: a new token makes the client send its public key.
                        random.nextBytes(token);
                        send(out, AUTH, 1, 0, token);
                    }
                } else if (command == AUTH && arg0 == 3) {
                    if (approve) {
                        approvedKeys.add(parsePublicKey(payload));
                        connected = true;
                        send(out, CNXN, VERSION, MAX_DATA, "device::\0".getBytes(StandardCharsets.UTF_8));
                    }
                } else if (command == OPEN && connected) {
                    String destination = new String(payload, StandardCharsets.UTF_8);
                    if (destination.endsWith("\0")) destination = destination.substring(0, destination.length() - 1);
                    int localId = nextId++;
                    if (!destination.startsWith("shell:")) {
                        send(out, CLSE, 0, arg0, new byte[0]);
                        continue;
                    }
                    String shellCommand = destination.substring(6);
                    if (shellCommand.endsWith(EXIT_SUFFIX)) {
                        shellCommand = shellCommand.substring(0, shellCommand.length() - EXIT_SUFFIX.length());
                    }
                    commands.add(shellCommand);
                    java.util.function.UnaryOperator<String> answerer = answer;
                    String output = answerer != null ? answerer.apply(shellCommand) : outputs.getOrDefault(shellCommand, "");
                    byte[] answer = ((output.isEmpty() ? "" : output + "\n") + "__TVOS_EXIT_0\n").getBytes(StandardCharsets.UTF_8);
                    send(out, OKAY, localId, arg0, new byte[0]);
                    for (int offset = 0; offset < answer.length; offset += MAX_DATA) {
                        send(out, WRTE, localId, arg0, Arrays.copyOfRange(answer, offset, Math.min(answer.length, offset + MAX_DATA)));
                        // The client acknowledges each write with OKAY before the next one.
                        awaitOkay(in);
                    }
                    // A short pause before the close, as the shell's exit takes on a TV: adblib 1.3
                    // can drop the last chunk when the close lands while its reader takes it.
                    sleepQuietly(20);
                    send(out, CLSE, localId, arg0, new byte[0]);
                }
                // OKAY and CLSE from the client for closed streams need no answer.
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    void awaitOkay(DataInputStream in) throws IOException {
        while (true) {
            ByteBuffer header = ByteBuffer.wrap(readFully(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
            int command = header.getInt();
            header.position(12);
            readFully(in, header.getInt());
            if (command == OKAY) return;
        }
    }

    static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static byte[] readFully(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int checksum = 0;
        for (byte b : payload) checksum += b & 0xFF;
        ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum).putInt(~command);
        message.put(payload);
        synchronized (out) {
            out.write(message.array());
            out.flush();
        }
    }

    /**
     * Reads the key the client sends: base64 of the Android RSA public key struct (word count,
     * n0inv, modulus and rr as little-endian words, exponent), then " name".
     */
    static BigInteger[] parsePublicKey(byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8).trim();
        int space = text.indexOf(' ');
        String base64 = (space < 0 ? text : text.substring(0, space)).replace("\0", "");
        ByteBuffer key = ByteBuffer.wrap(java.util.Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        int words = key.getInt();
        key.getInt();
        byte[] modulus = new byte[words * 4];
        key.get(modulus);
        key.position(key.position() + words * 4);
        int exponent = key.getInt();
        byte[] bigEndian = new byte[modulus.length];
        for (int i = 0; i < modulus.length; i++) bigEndian[i] = modulus[modulus.length - 1 - i];
        return new BigInteger[]{new BigInteger(1, bigEndian), BigInteger.valueOf(exponent)};
    }

    /** A PKCS#1 v1.5 signature over the token: the opened block starts 00 01 and ends with it. */
    boolean isSignedByApprovedKey(byte[] signature, byte[] token) {
        synchronized (approvedKeys) {
            for (BigInteger[] key : approvedKeys) {
                byte[] block = new BigInteger(1, signature).modPow(key[1], key[0]).toByteArray();
                // BigInteger drops the leading zero byte, so the block starts with 01.
                if (block.length > token.length && block[0] == 1
                        && Arrays.equals(Arrays.copyOfRange(block, block.length - token.length, block.length), token)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        AdbdStub stub = new AdbdStub(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
        System.out.println("adbd stand-in on 127.0.0.1:" + stub.server.getLocalPort());
        Thread.currentThread().join();
    }
}

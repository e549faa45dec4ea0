/*
 * Stand-in for the TV box's own adbd, for hosts with no Android device. It listens on
 * 127.0.0.1:5555 and speaks the ADB framing that AdbClient uses: a 24-byte little-endian header
 * (command, arg0, arg1, payload length, byte-sum checksum, inverted command), then the payload.
 * A CNXN is answered with an AUTH token; a signature over the token is checked against the keys
 * approved so far, and an offered public key is approved at once, as if the debugging prompt on
 * the box were allowed. Its shell knows only the commands the app sends, against a package state
 * it keeps. Run it alone with `java stubs/Adbd.java [ENABLED_PACKAGE ...]`, or call start.
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Adbd implements Closeable {

    public static final int CNXN = 0x4e584e43;
    public static final int AUTH = 0x48545541;
    public static final int OPEN = 0x4e45504f;
    public static final int OKAY = 0x59414b4f;
    public static final int CLSE = 0x45534c43;
    public static final int WRTE = 0x45545257;
    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_SIGNATURE = 2;
    private static final int AUTH_RSAPUBLICKEY = 3;
    private static final byte[] SHA1_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    /** Packages that pm lists as enabled; disable-user removes one. */
    public final Set<String> enabled = ConcurrentHashMap.newKeySet();
    /** Every shell command received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** The component set by set-home-activity, null until then. */
    public volatile String home;
    private final List<PublicKey> approved = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket server;
    private int nextId = 1;

    private Adbd(String... packages) throws IOException {
        enabled.addAll(packages.length == 0
                ? List.of("tv.formuler.siptv.leanbacklauncher.real") : Arrays.asList(packages));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5555));
        System.out.println("adbd: listening on 127.0.0.1:5555, enabled " + enabled);
    }

    public static void main(String[] args) throws IOException {
        new Adbd(args).serve();
    }

    /** Starts the stand-in on a background thread of this JVM. */
    public static Adbd start(String... packages) throws IOException {
        Adbd adbd = new Adbd(packages);
        Thread thread = new Thread(adbd::serve, "adbd");
        thread.setDaemon(true);
        thread.start();
        return adbd;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                System.out.println("adbd: connection from " + socket.getRemoteSocketAddress());
                Thread thread = new Thread(() -> session(socket), "adbd session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("adbd: accept failed: " + e);
                }
            }
        }
    }

    private void session(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] token = new byte[20];
            while (true) {
                Packet packet = read(in);
                if (packet.cmd == CNXN || packet.cmd == AUTH && packet.arg0 == AUTH_SIGNATURE
                        && !verifies(token, packet.data)) {
                    random.nextBytes(token);
                    send(out, AUTH, AUTH_TOKEN, 0, token);
                } else if (packet.cmd == AUTH && packet.arg0 != AUTH_TOKEN) {
                    // a signature that verified, or a public key offered and allowed at once
                    if (packet.arg0 == AUTH_RSAPUBLICKEY) {
                        approved.add(parseKey(packet.data));
                        String key = new String(packet.data, StandardCharsets.UTF_8).trim();
                        System.out.println("adbd: debugging allowed for " + key.substring(key.indexOf(' ') + 1));
                    }
                    send(out, CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
                } else if (packet.cmd == OPEN) {
                    String service = new String(packet.data, StandardCharsets.UTF_8).replace("\0", "");
                    shell(in, out, packet.arg0, service.substring("shell:".length()));
                }
            }
        } catch (Exception e) {
            System.out.println("adbd: connection ended: " + e);
        }
    }

    private boolean verifies(byte[] token, byte[] signed) throws Exception {
        for (PublicKey key : approved) {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initVerify(key);
            signature.update(SHA1_PREFIX);
            signature.update(token);
            try {
                if (signature.verify(signed)) {
                    System.out.println("adbd: signature verified against an approved key");
                    return true;
                }
            } catch (java.security.SignatureException ignored) {
                // a signature of another length than this key's modulus
            }
        }
        System.out.println("adbd: signature matches none of " + approved.size() + " approved keys");
        return false;
    }

    /** ADB's key form: word count, n0inv, modulus words, rr words, exponent, least significant first. */
    private static PublicKey parseKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8).trim();
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(text.split(" ")[0]))
                .order(ByteOrder.LITTLE_ENDIAN);
        int words = buffer.getInt();
        buffer.getInt();
        BigInteger modulus = BigInteger.ZERO;
        for (int i = 0; i < words; i++) {
            modulus = modulus.or(BigInteger.valueOf(buffer.getInt() & 0xffffffffL).shiftLeft(i * 32));
        }
        buffer.position(buffer.position() + words * 4);
        BigInteger exponent = BigInteger.valueOf(buffer.getInt());
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    private void shell(DataInputStream in, OutputStream out, int remote, String command) throws IOException {
        int local;
        synchronized (this) {
            local = nextId++;
        }
        send(out, OKAY, local, remote, new byte[0]);
        String output = run(command);
        commands.add(command);
        System.out.println("adbd: shell " + command + " -> " + output.trim());
        byte[] bytes = output.getBytes(StandardCharsets.UTF_8);
        for (int start = 0; start < bytes.length; start += 4096) {
            send(out, WRTE, local, remote, Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 4096)));
            while (read(in).cmd != OKAY) {
                // waits for the client's acknowledgement before the next WRTE
            }
        }
        send(out, CLSE, local, remote, new byte[0]);
    }

    private String run(String command) {
        if (command.startsWith("pm list packages -e ")) {
            StringBuilder output = new StringBuilder();
            enabled.stream().filter(name -> name.contains(command.substring(20))).sorted()
                    .forEach(name -> output.append("package:").append(name).append('\n'));
            return output.toString();
        } else if (command.startsWith("pm disable-user --user 0 ")) {
            enabled.remove(command.substring(25));
            return "Package " + command.substring(25) + " new state: disabled-user\n";
        } else if (command.startsWith("cmd package set-home-activity --user 0 ")) {
            home = command.substring(39);
            return "Success\n";
        } else if (command.equals("am start -a android.intent.action.MAIN -c android.intent.category.HOME")) {
            return "Starting: Intent { act=android.intent.action.MAIN cat=[android.intent.category.HOME] cmp="
                    + home + " }\n";
        } else if (command.startsWith("pm trim-caches ")) {
            return "";
        }
        return "/system/bin/sh: " + command.split(" ")[0] + ": inaccessible or not found\n";
    }

    /** Writes one packet: the 24-byte header, then the payload. */
    public static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int checksum = 0;
        for (byte b : data) {
            checksum += b & 0xff;
        }
        out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).putInt(arg0)
                .putInt(arg1).putInt(data.length).putInt(checksum).putInt(~cmd).array());
        out.write(data);
        out.flush();
    }

    public static Packet read(DataInputStream in) throws IOException {
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        Packet packet = new Packet();
        packet.cmd = header.getInt();
        packet.arg0 = header.getInt();
        packet.arg1 = header.getInt();
        packet.data = new byte[header.getInt()];
        in.readFully(packet.data);
        return packet;
    }

    public static final class Packet {
        public int cmd;
        public int arg0;
        public int arg1;
        public byte[] data;
    }
}

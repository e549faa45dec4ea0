/*
 * Opens an ADB session to the device's own adbd on the loopback TCP port, authenticates with an
 * RSA key pair kept in the app's files directory, and runs shell commands over that session.
 * connect loads or creates the key, runs the handshake and returns a client only once the peer
 * answers with CNXN. shell then opens one stream per call and collects its output until the peer
 * closes that stream. Every packet passes through send and read, which frame a 24-byte
 * little-endian header followed by the payload. Calls on one client share the socket and the
 * stream id counter without locking, so they must come from one thread at a time.
 */
package pt.tino.minihome;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Minimal ADB client that talks to adbd's TCP listener over localhost. The
 * signing key is this app's own adb key, generated on first connect and kept
 * in the app's private files.
 */
final class AdbClient implements Closeable {

    /**
     * Command words for the first header field, both when sending and when matching replies.
     */
    private static final int CNXN = 0x4e584e43;
    private static final int AUTH = 0x48545541;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;

    /**
     * Subtypes carried in arg0 of an AUTH packet. The peer sends AUTH_TOKEN with a challenge, and
     * the client answers with AUTH_SIGNATURE or AUTH_RSAPUBLICKEY.
     */
    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_SIGNATURE = 2;
    private static final int AUTH_RSAPUBLICKEY = 3;

    /**
     * Fixed bytes that sign places in front of the token to form the block that is signed.
     */
    private static final byte[] SHA1_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Local id for the next shell stream; it starts at 1 and grows by one per call, so each stream
     * on this connection gets its own id.
     */
    private int nextLocalId = 1;

    private AdbClient(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    /**
     * Connects and authenticates. If the host has not approved our key yet and
     * {@code offerPublicKey} is true, sends the public key, which pops the
     * confirmation dialog. Throws NotAuthorizedException while waiting.
     */
    static AdbClient connect(Context context, boolean offerPublicKey) throws Exception {
        KeyPair key = loadOrCreateKey(context);
        Socket socket = new Socket();
        // The connect attempt gives up after 3 seconds. During the handshake a read that waits
        // more than 5 seconds fails with an IOException.
        socket.connect(new InetSocketAddress("127.0.0.1", 5555), 3000);
        socket.setSoTimeout(5000);
        AdbClient client = new AdbClient(socket);
        try {
            // The handshake begins with a CNXN whose payload is a NUL-terminated string.
            client.send(CNXN, 0x01000000, 4096, "host::\0".getBytes(StandardCharsets.UTF_8));
            // The first token is answered with a signature. A second token means the signature was
            // not accepted, so the key is not yet approved.
            boolean sentSignature = false;
            while (true) {
                Msg msg = client.read();
                if (msg.cmd == CNXN) {
                    return client;
                }
                if (msg.cmd != AUTH || msg.arg0 != AUTH_TOKEN) {
                    throw new IOException("unexpected adb reply " + Integer.toHexString(msg.cmd));
                }
                // Trace for an unapproved key: token, signature sent, second token. With
                // offerPublicKey true, the public key is sent and NotAuthorizedException is thrown
                // right away, so connect never waits for the user's answer; the caller retries
                // later.
                if (!sentSignature) {
                    client.send(AUTH, AUTH_SIGNATURE, 0, sign(key.getPrivate(), msg.data));
                    sentSignature = true;
                } else if (offerPublicKey) {
                    client.send(AUTH, AUTH_RSAPUBLICKEY, 0,
                            publicKeyPayload((RSAPublicKey) key.getPublic()));
                    throw new NotAuthorizedException();
                } else {
                    throw new NotAuthorizedException();
                }
            }
        } catch (Exception e) {
            // Any failure, NotAuthorizedException included, closes the socket before rethrowing,
            // so a failed connect leaves nothing open.
            client.close();
            throw e;
        }
    }

    /**
     * Runs one command on a new stream and returns all it wrote as UTF-8 text. Packets addressed
     * to other local ids are skipped. Each WRTE is acknowledged with OKAY so the peer keeps
     * sending, and a CLSE is answered with a CLSE before the loop ends.
     */
    String shell(String command) throws IOException {
        int local = nextLocalId++;
        send(OPEN, local, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Raises the read timeout to 60 seconds because a command may print nothing for a while.
        // The value stays in force for later calls on this connection.
        socket.setSoTimeout(60_000);
        int remoteId = 0;
        while (true) {
            Msg msg = read();
            if (msg.arg1 != local) {
                continue;
            }
            if (msg.cmd == OKAY) {
                // The OKAY that answers OPEN carries the peer's id for this stream in arg0, and
                // that id is kept to address the final CLSE.
                remoteId = msg.arg0;
            } else if (msg.cmd == WRTE) {
                output.write(msg.data);
                // The acknowledgement names the peer's id (arg0 of the WRTE) as the remote side.
                send(OKAY, local, msg.arg0, new byte[0]);
            } else if (msg.cmd == CLSE) {
                // Uses the id from OKAY, or the id in the CLSE itself if none was seen. Example:
                // OKAY with arg0 7 and then CLSE gives the reply CLSE(local, 7).
                send(CLSE, local, remoteId == 0 ? msg.arg0 : remoteId, new byte[0]);
                break;
            }
        }
        // If no CLSE ever arrives, the loop ends only through a read timeout or socket error,
        // which reaches the caller as an IOException.
        return output.toString("UTF-8");
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Header fields in order: command, two arguments, payload length, unsigned byte sum of the
     * payload, and the bitwise complement of the command. Example: payload {0x01, 0xff} gives
     * checksum 1 + 255 = 256, not 0 as a signed sum would.
     */
    private void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int checksum = 0;
        for (byte b : data) {
            checksum += b & 0xff;
        }
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length)
                .putInt(checksum).putInt(~cmd);
        out.write(header.array());
        out.write(data);
        out.flush();
    }

    /**
     * Reads one packet: the 24-byte header, then exactly the payload length in bytes. readFully
     * throws if the stream ends early.
     */
    private Msg read() throws IOException {
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        Msg msg = new Msg();
        msg.cmd = header.getInt();
        msg.arg0 = header.getInt();
        msg.arg1 = header.getInt();
        int length = header.getInt();
        // The length must lie in 0 to 1 << 20 (1048576), checked before the buffer is allocated,
        // so a corrupt header cannot force a huge allocation.
        if (length < 0 || length > 1 << 20) {
            throw new IOException("bad adb packet");
        }
        msg.data = new byte[length];
        in.readFully(msg.data);
        return msg;
    }

    /**
     * NONEwithRSA pads but does not hash, so the prefix and raw token go straight into the
     * signature block.
     */
    private static byte[] sign(PrivateKey privateKey, byte[] token) throws Exception {
        byte[] digestInfo = new byte[SHA1_PREFIX.length + token.length];
        System.arraycopy(SHA1_PREFIX, 0, digestInfo, 0, SHA1_PREFIX.length);
        System.arraycopy(token, 0, digestInfo, SHA1_PREFIX.length, token.length);
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(privateKey);
        signature.update(digestInfo);
        return signature.sign();
    }

    /**
     * ADB's own serialized form of an RSA public key: the modulus and related
     * values as 32-bit little-endian words, base64-encoded, with a comment.
     */
    private static byte[] publicKeyPayload(RSAPublicKey key) {
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n = key.getModulus();
        // 64 words, matching the 2048-bit keys that loadOrCreateKey generates.
        int words = 2048 / 32;
        // The negated inverse of n modulo 2^32; it exists because an RSA modulus is odd. Example:
        // if n mod 2^32 were 3, the inverse is 0xAAAAAAAB and the stored word is 2^32 - 0xAAAAAAAB
        // = 0x55555555.
        BigInteger n0inv = n.mod(two32).modInverse(two32).negate().mod(two32);
        // rr is 2^4096 mod n, which is (2^2048)^2 mod n.
        BigInteger rr = BigInteger.ONE.shiftLeft(2048 * 2).mod(n);
        // Layout: word count, n0inv, 64 modulus words, 64 rr words and the exponent, so 4 + 4 +
        // 256 + 256 + 4 = 524 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + words * 4 + words * 4 + 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(words).putInt(n0inv.intValue());
        // Words go least significant first, each being the low 32 bits after a right shift.
        for (int i = 0; i < words; i++) {
            buffer.putInt(n.shiftRight(i * 32).mod(two32).intValue());
        }
        for (int i = 0; i < words; i++) {
            buffer.putInt(rr.shiftRight(i * 32).mod(two32).intValue());
        }
        buffer.putInt(key.getPublicExponent().intValue());
        String base64 = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
        // The payload is the base64 text, a space, a comment and a terminating NUL.
        return (base64 + " minihome@box\0").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so that concurrent connects cannot both generate and write a key. The stored
     * pair is reused only when both files exist. Otherwise a new pair is made and both files are
     * overwritten, which changes the key the peer must approve.
     */
    private static synchronized KeyPair loadOrCreateKey(Context context) throws Exception {
        File priv = new File(context.getFilesDir(), "adbkey.pk8");
        File pub = new File(context.getFilesDir(), "adbkey.x509");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        if (priv.exists() && pub.exists()) {
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pub.toPath()))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(priv.toPath()))));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        try (FileOutputStream out = new FileOutputStream(priv)) {
            out.write(pair.getPrivate().getEncoded());
        }
        try (FileOutputStream out = new FileOutputStream(pub)) {
            out.write(pair.getPublic().getEncoded());
        }
        return pair;
    }

    /**
     * Thrown by connect when the peer does not accept the signature; the caller decides whether
     * the next attempt offers the public key.
     */
    static final class NotAuthorizedException extends IOException {
        NotAuthorizedException() {
            super("adb key not authorized yet");
        }
    }

    /**
     * One decoded packet. The payload length is implied by data, and the checksum and last header
     * field are not kept.
     */
    private static final class Msg {
        int cmd;
        int arg0;
        int arg1;
        byte[] data;
    }
}

package pt.tino.minihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Adbd;

@RunWith(RobolectricTestRunner.class)
public class AdbClientTest {

    private final Context context = RuntimeEnvironment.getApplication();

    interface Script {
        void play(DataInputStream in, OutputStream out) throws IOException;
    }

    /** A peer on the adbd port that plays the script, then reads to the end: true once the client closed. */
    private static CompletableFuture<Boolean> peer(Script script) throws IOException {
        ServerSocket server = new ServerSocket(5555, 1, InetAddress.getLoopbackAddress());
        return CompletableFuture.supplyAsync(() -> {
            try (server; Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                script.play(in, socket.getOutputStream());
                // Reads to end of stream, so the future completes true only once the client has
                // closed its side.
                while (in.read() >= 0) {
                    // drains what the client still sends
                }
                return true;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Reads the client's first packet and answers with a bare header that carries the given
     * length, a zero checksum and no payload.
     */
    private static Script header(int cmd, int length) {
        return (in, out) -> {
            Adbd.read(in);
            out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(cmd).putInt(0).putInt(0).putInt(length).putInt(0).putInt(~cmd).array());
        };
    }

    @Test
    public void unapprovedKeyWithoutOfferIsRefusedAndStaysUnapproved() throws Exception {
        try (Adbd adbd = Adbd.start()) {
            assertThrows(AdbClient.NotAuthorizedException.class, () -> AdbClient.connect(context, false));
            // had the key been offered, the stand-in would have approved it
            assertThrows(AdbClient.NotAuthorizedException.class, () -> AdbClient.connect(context, false));
        }
    }

    @Test
    public void badRepliesFailTheConnectAndCloseTheSocket() throws Exception {
        // A negative length and one just past 1 MiB (1048577) must both be rejected before any
        // payload is read.
        for (int length : new int[] {-1, (1 << 20) + 1}) {
            CompletableFuture<Boolean> closed = peer(header(Adbd.CNXN, length));
            assertEquals("bad adb packet",
                    assertThrows(IOException.class, () -> AdbClient.connect(context, true)).getMessage());
            assertEquals(true, closed.get(10, TimeUnit.SECONDS));
        }
        // OKAY is neither CNXN nor AUTH, so connect reports its command in hex.
        CompletableFuture<Boolean> closed = peer(header(Adbd.OKAY, 0));
        assertEquals("unexpected adb reply " + Integer.toHexString(Adbd.OKAY),
                assertThrows(IOException.class, () -> AdbClient.connect(context, true)).getMessage());
        assertEquals(true, closed.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void shellJoinsWritesAndSkipsOtherStreams() throws Exception {
        byte[] none = new byte[0];
        peer((in, out) -> {
            Adbd.read(in);
            Adbd.send(out, Adbd.CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
            // The client's OPEN carries its own stream id in arg0. The peer answers as remote
            // stream 7.
            int local = Adbd.read(in).arg0;
            Adbd.send(out, Adbd.OKAY, 7, local, none);
            Adbd.send(out, Adbd.WRTE, 7, local, "ab".getBytes(StandardCharsets.UTF_8));
            // Addressed to stream 8 and id local + 1, so it belongs to no stream the client opened
            // and must not appear in the output.
            Adbd.send(out, Adbd.WRTE, 8, local + 1, "zz".getBytes(StandardCharsets.UTF_8));
            Adbd.send(out, Adbd.WRTE, 7, local, "cd".getBytes(StandardCharsets.UTF_8));
            // CLSE ends the stream, which lets shell return "ab" + "cd".
            Adbd.send(out, Adbd.CLSE, 7, local, none);
        });
        try (AdbClient client = AdbClient.connect(context, true)) {
            assertEquals("abcd", client.shell("echo"));
        }
    }
}

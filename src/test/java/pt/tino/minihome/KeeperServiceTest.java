package pt.tino.minihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.Adbd;

@RunWith(RobolectricTestRunner.class)
public class KeeperServiceTest {

    /**
     * The component form that set-home-activity is expected to receive.
     */
    private static final String HOME = "pt.tino.minihome/.HomeActivity";
    private final Context context = RuntimeEnvironment.getApplication();
    private Adbd adbd;

    @After
    public void stopAdbd() throws Exception {
        if (adbd != null) {
            adbd.close();
        }
    }

    /** Launches HomeActivity as the box does for HOME and starts the service it asked for. */
    static KeeperService startKeeper() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Takes the intent that HomeActivity's onCreate passed to startForegroundService.
        Intent intent = shadowOf(home).getNextStartedService();
        assertEquals(KeeperService.class.getName(), intent.getComponent().getClassName());
        // Flags 0, startId 1. Starting the command is what starts the keeper thread.
        return Robolectric.buildService(KeeperService.class, intent).create().startCommand(0, 1).get();
    }

    private static Stream<Thread> keeperThreads() {
        // The thread is found by name. keeperThread throws NoSuchElementException when none is
        // alive.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("keeper"));
    }

    static Thread keeperThread() {
        return keeperThreads().findFirst().orElseThrow();
    }

    /**
     * Counts by substring. For example, "waiting for the debugging prompt" also matches the longer
     * message logged on the first run.
     */
    static long logged(String text) {
        return ShadowLog.getLogsForTag(KeeperService.TAG).stream()
                .filter(item -> item.msg.contains(text)).count();
    }

    /** Waits up to 30 s for the condition, then ends the keeper's run. */
    private static void runUntil(BooleanSupplier condition) throws Exception {
        Thread keeper = keeperThread();
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
        // Interrupt, then join, so later assertions see every log line and every service state
        // change of the finished run.
        keeper.interrupt();
        keeper.join();
    }

    private long sent(String prefix) {
        return adbd.commands.stream().filter(command -> command.startsWith(prefix)).count();
    }

    @Test
    public void homeActivityStartsKeeperInForeground() throws Exception {
        KeeperService service = startKeeper();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("keeper", shadowOf(service).getLastForegroundNotification().getChannelId());
        // HomeActivity created again while the run goes on: no second loop
        service.onStartCommand(new Intent(context, KeeperService.class), 0, 2);
        assertEquals(1, keeperThreads().count());
        // A condition that is already true, so the keeper is stopped at once.
        runUntil(() -> true);
    }

    @Test
    public void firstRunGetsKeyApprovedAndPutsHomeBack() throws Exception {
        adbd = Adbd.start();
        startKeeper();
        // a second pm list shows a later connected round, which must not trim again
        runUntil(() -> sent("pm list packages") >= 2);
        assertTrue(new File(context.getFilesDir(), "adbkey.pk8").exists());
        assertTrue(new File(context.getFilesDir(), "adbkey.x509").exists());
        assertEquals(1, logged("waiting for the debugging prompt to be allowed"));
        assertEquals(1, logged("round 1: adb connected"));
        assertFalse(adbd.enabled.contains(KeeperService.FORMULER_LAUNCHER));
        assertEquals(HOME, adbd.home);
        // Index 0 is the first pm list, so entries 1 to 3 are the launcher commands in the order
        // they must be sent.
        List<String> launcher = adbd.commands.subList(1, 4);
        assertEquals(List.of("pm disable-user --user 0 " + KeeperService.FORMULER_LAUNCHER,
                "cmd package set-home-activity --user 0 " + HOME,
                "am start -a android.intent.action.MAIN -c android.intent.category.HOME"), launcher);
        assertEquals(1, sent("pm trim-caches"));
        assertEquals(1, logged("cleared app caches"));
    }

    @Test
    public void laterRunWithKeptKeyLeavesDisabledLauncherAlone() throws Exception {
        adbd = Adbd.start();
        startKeeper();
        runUntil(() -> logged("cleared app caches") == 1);
        // Marks where the second run's commands begin in the shared list.
        int firstRun = adbd.commands.size();
        startKeeper();
        runUntil(() -> logged("cleared app caches") == 2);
        assertEquals(1, logged("waiting for the debugging prompt"));
        assertEquals(1, logged("round 0: adb connected"));
        assertEquals(List.of("pm list packages -e " + KeeperService.FORMULER_LAUNCHER, "pm trim-caches 999G"),
                adbd.commands.subList(firstRun, adbd.commands.size()));
    }

    @Test
    public void resetInProgressSendsNoLauncherCommand() throws Exception {
        adbd = Adbd.start();
        // Set before the service starts, so the very first round already sees it. Only the cache
        // trim may go out, and the launcher stays enabled.
        KeeperService.setResetInProgress(context, true);
        startKeeper();
        runUntil(() -> logged("cleared app caches") == 1);
        assertEquals(List.of("pm trim-caches 999G"), adbd.commands);
        assertTrue(adbd.enabled.contains(KeeperService.FORMULER_LAUNCHER));
    }

    @Test
    public void withoutAdbdRoundsRetryUntilInterrupted() throws Exception {
        KeeperService service = startKeeper();
        // With nothing on port 5555, round 0 is refused. Waiting for round 1 shows that a failed
        // round is retried rather than ending the run.
        runUntil(() -> logged("round 1 adb failed") == 1);
        assertEquals(1, logged("round 0 adb failed: java.net.ConnectException"));
        assertEquals(1, logged("done"));
        // After the interrupt the run logs "done", stops foreground, drops its notification and
        // stops itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noteAppendsDatedLinesAndStartsOverPastTheCap() throws Exception {
        File log = new File(context.getExternalFilesDir(null), "keeper.log");
        KeeperService.note(context, "first");
        KeeperService.note(context, "second");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each line is a date, a time, two spaces, then the message.
        assertTrue(text, text.matches("(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  (first|second)\n){2}"));
        // 20,001 bytes puts the file past the size cap, so the next note starts the file over
        // rather than appending.
        Files.write(log.toPath(), new byte[20_001]);
        KeeperService.note(context, "third");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).endsWith("  third\n"));
        assertTrue(log.length() < 100);
        // Each note is also written to logcat under the service tag.
        assertEquals(1, logged("third"));
    }
}

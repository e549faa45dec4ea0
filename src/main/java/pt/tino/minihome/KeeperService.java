/*
 * Runs as a foreground service that spends up to RUN_MS on a background thread driving an
 * AdbClient. Each round, unless the shared reset flag is set, it checks whether the launcher
 * package in the constant is enabled. If it is, the service disables it, makes this app's
 * HomeActivity the home activity and starts the home intent; once per run it also trims app
 * caches. Connection state lives in local variables of work: a failure drops the client and the
 * next round reconnects. Messages go through note to logcat and to a size-capped file.
 */
package pt.tino.minihome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Connects to the box's adbd over localhost with this app's own adb key. When
 * the Formuler launcher is found enabled again, it is disabled and Mini Home
 * is put back as the HOME default. App caches are trimmed once per run.
 *
 * Runs for a few minutes and then stops itself. Everything it does is written
 * to keeper.log in the app's external files directory.
 */
public class KeeperService extends Service {

    static final String TAG = "SecureHome";
    static final String FORMULER_LAUNCHER = "tv.formuler.siptv.leanbacklauncher.real";
    /**
     * Total run length. Rounds are ROUND_MS apart while a client is connected and RETRY_MS apart
     * while there is none.
     */
    static final long RUN_MS = 180_000;
    static final long ROUND_MS = 10_000;
    static final long RETRY_MS = 2_000;
    /**
     * Shared-preferences key; while it is true, work sends no launcher commands.
     */
    static final String RESET_IN_PROGRESS = "resetInProgress";

    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel must exist before the notification that names it is posted; creating it
        // again on later starts is harmless.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "keeper", "Secure Home", NotificationManager.IMPORTANCE_MIN));
        startForeground(1, new Notification.Builder(this, "keeper")
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle("Secure Home")
                .build());
        // A start that comes while the worker runs leaves it to its run, so one loop runs at a time.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::work, "keeper");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void note(String message) {
        note(this, message);
    }

    /**
     * Synchronized on the class so lines from concurrent callers do not interleave. Logcat always
     * gets the message, but the file is skipped when getExternalFilesDir returns null. Once the
     * file passes 20,000 bytes it is deleted before the append, so it starts over small.
     */
    static synchronized void note(Context context, String message) {
        Log.i(TAG, message);
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        File log = new File(dir, "keeper.log");
        if (log.length() > 20_000) {
            log.delete();
        }
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .format(new Date()) + "  " + message + "\n");
        } catch (IOException ignored) {
        }
    }

    private void work() {
        note("start, " + freeBytes() / (1024 * 1024) + " MB free");
        long deadline = System.currentTimeMillis() + RUN_MS;
        AdbClient client = null;
        boolean notified = false;
        boolean cleaned = false;
        int round = 0;
        try {
            while (System.currentTimeMillis() < deadline) {
                try {
                    if (client == null) {
                        // The public key is offered only while notified is false, so the
                        // confirmation prompt is triggered at most once per run; later attempts
                        // send only the signature.
                        client = AdbClient.connect(this, !notified);
                        note("round " + round + ": adb connected");
                    }
                    if (!resetInProgress(this)) {
                        String packages = client.shell("pm list packages -e " + FORMULER_LAUNCHER);
                        // With -e, pm lists only enabled packages, so the name shows up only while
                        // that launcher is enabled.
                        if (packages.contains(FORMULER_LAUNCHER)) {
                            note("round " + round
                                    + ": Formuler launcher re-enabled by firmware, disabling it again");
                            // Order matters: disable first, then set the home activity, then
                            // launch HOME so the intent resolves to this app.
                            client.shell("pm disable-user --user 0 " + FORMULER_LAUNCHER);
                            client.shell("cmd package set-home-activity --user 0 "
                                    + getPackageName() + "/.HomeActivity");
                            client.shell("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
                        }
                    }
                    // cleaned stays false if the trim throws, so it is retried after the next
                    // reconnect.
                    if (!cleaned) {
                        long before = freeBytes();
                        // The size asks for a free-space target far beyond any disk, so pm trims
                        // as much cache as it can.
                        client.shell("pm trim-caches 999G");
                        note("cleared app caches: " + before / (1024 * 1024) + " -> "
                                + freeBytes() / (1024 * 1024) + " MB free");
                        cleaned = true;
                    }
                } catch (AdbClient.NotAuthorizedException e) {
                    if (!notified) {
                        note("round " + round + ": waiting for the debugging prompt to be allowed");
                        notified = true;
                    }
                    // connect already closed its socket, so the client is only dropped here.
                    client = null;
                } catch (Exception e) {
                    // Any other error, a shell timeout included, closes the connection, and the
                    // next round reconnects after RETRY_MS.
                    note("round " + round + " adb failed: " + e);
                    if (client != null) {
                        client.close();
                    }
                    client = null;
                }
                round++;
                // Example: a failed connect at t = 0 retries near t = 2 s, while a working round
                // waits 10 s, so about 18 connected rounds fit in 180 s.
                Thread.sleep(client == null ? RETRY_MS : ROUND_MS);
            }
        } catch (InterruptedException ignored) {
            // Interruption just ends the run early.
        } finally {
            // Runs on every exit path, interruption included, so the client is closed and the
            // service stops.
            note("done");
            if (client != null) {
                client.close();
            }
            // Passing true also removes the notification.
            stopForeground(true);
            stopSelf();
        }
    }

    static boolean resetInProgress(Context context) {
        return context.getSharedPreferences("home", MODE_PRIVATE)
                .getBoolean(RESET_IN_PROGRESS, false);
    }

    static void setResetInProgress(Context context, boolean value) {
        // commit writes synchronously, so the flag is stored before the caller continues.
        context.getSharedPreferences("home", MODE_PRIVATE).edit()
                .putBoolean(RESET_IN_PROGRESS, value).commit();
    }

    static long freeBytes() {
        // Free space on the data partition, used in the cache-trim log lines.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * The start command: runs Mini Home on its host, Robolectric, against the adbd stand-in.
 * Left out of the plain test run; the README runs it with `mvn -q test -Dtest=Start`.
 * -Dpackages=A,B sets the packages the stand-in starts with enabled.
 */
package pt.tino.minihome;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.Adbd;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // StatFs answers 0 under Robolectric until told the disk's real sizes, in 4096-byte blocks.
        File disk = context.getDataDir();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / 4096),
                (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        String packages = System.getProperty("packages");
        try (Adbd adbd = Adbd.start(packages == null ? new String[0] : packages.split(","))) {
            KeeperServiceTest.startKeeper();
            KeeperServiceTest.keeperThread().join();
        }
        System.out.println("--- logcat " + KeeperService.TAG);
        ShadowLog.getLogsForTag(KeeperService.TAG).forEach(item -> System.out.println(item.msg));
        System.out.println("--- keeper.log");
        System.out.print(Files.readString(new File(context.getExternalFilesDir(null), "keeper.log").toPath()));
    }
}

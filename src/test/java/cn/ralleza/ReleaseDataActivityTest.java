/*
 * Robolectric tests for a launcher activity that copies the game's data and then starts
 * MainActivity after a 2 s delay, finishing itself. They check the path with the permission
 * granted, that a failed copy leaves the first-run state set so the next launch copies again, and
 * how a denied storage permission is asked for again. Further tests unzip nested entries into a
 * directory and check several Utils helpers against expected values.
 */
package cn.ralleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.talrira.game.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class ReleaseDataActivityTest {

    /**
     * This is the permission array passed back to onRequestPermissionsResult in the permission
     * test.
     */
    private static final String[] WRITE_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Lets the copy thread schedule the start, then checks it waits its 2 s. */
    private static void assertStartsGameAfterTwoSeconds(Activity launcher) throws InterruptedException {
        // Clearing the record first means an activity started earlier cannot satisfy the checks
        // below.
        shadowOf(launcher).clearNextStartedActivities();
        // Waits until the main looper's next scheduled task lies in the future, which is the
        // delayed start posted by the copy thread.
        assertTrue(Device.idleUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()));
        // Nothing is started before the delay has elapsed.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // Advancing the clock by 2 s runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withStoragePermissionTheGameStartsTwoSecondsAfterTheCopy() throws Exception {
        Device.prepare();
        assertStartsGameAfterTwoSeconds(Robolectric.buildActivity(ReleaseDataActivity.class).setup().get());
    }

    @Test
    public void aCopyThatFailsRunsAgainOnTheNextLaunch() throws Exception {
        Device.prepare();
        // the asset list names a data archive that can't be opened
        Utils.m_strAssetsFileNames = new String[]{"data.save"};
        try {
            ReleaseDataActivity launcher = Robolectric.buildActivity(ReleaseDataActivity.class).setup().get();
            assertStartsGameAfterTwoSeconds(launcher);
            // After the failed copy the first-run state is still set, so the next launch copies
            // again.
            assertTrue(Utils.isFirstRun(launcher));
        } finally {
            // The asset list is reset in finally, so the relaunch below and other tests see the
            // default list.
            Utils.m_strAssetsFileNames = null;
        }
        ReleaseDataActivity launcher = Robolectric.buildActivity(ReleaseDataActivity.class).setup().get();
        assertStartsGameAfterTwoSeconds(launcher);
        // The second launch copies successfully and clears the first-run state.
        assertFalse(Utils.isFirstRun(launcher));
    }

    @Test
    public void aDeniedPermissionIsAskedAgainUntilGrantedOrNoLongerShown() throws Exception {
        ReleaseDataActivity launcher = Robolectric.buildActivity(ReleaseDataActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // The launcher asks for the permission at once with request code 1, and the replies below
        // use the same code.
        assertEquals(1, first.requestCode);

        // denied for good: the device shows no prompt any more, so the copy goes ahead
        launcher.onRequestPermissionsResult(1, WRITE_STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // With no rationale to show, a denial makes no new request, so the last request is still
        // the first one.
        assertSame(first, shadow.getLastRequestedPermission());
        assertStartsGameAfterTwoSeconds(launcher);

        launcher = Robolectric.buildActivity(ReleaseDataActivity.class).setup().get();
        shadow = shadowOf(launcher);
        first = shadow.getLastRequestedPermission();
        // With the rationale turned on, a denial must lead to a fresh request.
        shadowOf(launcher.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_STORAGE[0], true);
        launcher.onRequestPermissionsResult(1, WRITE_STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotSame(first, shadow.getLastRequestedPermission());
        shadow.clearNextStartedActivities();
        // Five seconds, longer than the 2 s delay, pass without the game starting while the
        // permission is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadow.getNextStartedActivity());

        // Granting the permission lets the copy go ahead and start the game as usual.
        launcher.onRequestPermissionsResult(1, WRITE_STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertStartsGameAfterTwoSeconds(launcher);
    }

    @Test
    public void unZipDataWritesNestedEntriesUnderTheDestination() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // The "levels/" entry is a directory with no data. "cars/jeep/body.png" has no directory
        // entries, so unZip_data must create its parent folders itself.
        out.putNextEntry(new ZipEntry("levels/"));
        out.putNextEntry(new ZipEntry("levels/hills/track.dat"));
        out.write("track".getBytes());
        out.putNextEntry(new ZipEntry("cars/jeep/body.png"));
        out.write("jeep".getBytes());
        out.close();
        File destination = Files.createTempDirectory("data").toFile();

        Utils.unZip_data(new ByteArrayInputStream(zip.toByteArray()), destination.getPath());

        // The nested paths are resolved relative to the destination directory.
        assertEquals("track", new String(Files.readAllBytes(new File(destination, "levels/hills/track.dat").toPath())));
        assertEquals("jeep", new String(Files.readAllBytes(new File(destination, "cars/jeep/body.png").toPath())));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void utilsPublicCalls() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("1", Utils.getVersionCode(activity));
        assertTrue(Utils.hasSomeFileInAssetsFileNames("theme.ogg", activity));
        assertFalse(Utils.hasSomeFileInAssetsFileNames("data.save", activity));
        // Both "\n" and "\r\n" endings are dropped and the lines are joined with nothing between
        // them.
        assertEquals("onetwothree", Utils.inputString2String(new ByteArrayInputStream("one\ntwo\r\nthree\n".getBytes())));
        // 3 dp at hdpi's density of 1.5 is 4.5 px, which is expected to come out as 5.
        assertEquals(5, Utils.dip2px(activity, 3));
    }
}

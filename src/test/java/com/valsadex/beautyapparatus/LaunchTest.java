/*
 * Checks the splash screen: its text and status-bar colour, which permissions it asks for and with
 * which request code, and that the cache folder is made only when all are granted. It also checks
 * that the homepage opens exactly 2000 ms after the permissions are settled, while the splash
 * finishes. LEGACY graphics gives this class its own sandbox, so ending the loop in
 * loopEndsOnSetRunningFalse leaves HomepageTest's loop running.
 */
package com.valsadex.beautyapparatus;

import static android.os.Looper.getMainLooper;
import static android.os.SystemClock.uptimeMillis;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.valsadex.beautyapparatus.logicrelated.LoopThreadRotation;
import com.valsadex.beautyapparatus.uirelated.InitFrameActivity;
import com.valsadex.beautyapparatus.uirelated.functionview.HomepageActivity;
import com.valsadex.visibleremover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/** Launch, permissions and the loop's end, in a sandbox (LEGACY graphics) whose one loop that test ends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LaunchTest {

    private static final String CAMERA = "android.permission.CAMERA";
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * The folder WDApplication.createTempCacheDir makes; whether it exists shows whether that call
     * ran.
     */
    private final File tempCacheDir = new File(getApplication().getExternalCacheDir(), WDApplication.TEMP_CACHE_DIR);

    @Test
    public void launchShowsSplashAndColoursStatusBar() {
        InitFrameActivity splash = AppStart.launch();
        TextView splashText = (TextView) shadowOf(splash).getContentView();
        assertEquals(splash.getString(R.string.app_name), splashText.getText().toString());
        assertEquals(splash.getColor(R.color.status_bar), splash.getWindow().getStatusBarColor());
    }

    @Test
    public void grantedPermissionsOpenHomepageAfterTwoSecondsAndMakeCacheDir() {
        // All three are granted beforehand, so the splash should ask for nothing.
        shadowOf(getApplication()).grantPermissions(CAMERA, READ, WRITE);
        long sentAt = uptimeMillis();
        InitFrameActivity splash = AppStart.launch();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(tempCacheDir.isDirectory());
        assertHomepageAfterTwoSeconds(splash, sentAt);
    }

    @Test
    public void onlyMissingPermissionsAreRequestedAndAllAllowedMakesCacheDir() {
        shadowOf(getApplication()).grantPermissions(CAMERA);
        InitFrameActivity splash = AppStart.launch();
        // Only READ and WRITE are requested, in that order, with request code 124.
        assertEquals(124, shadowOf(splash).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {READ, WRITE}, asked);
        // Drops the permission screen the request started, so the next started activity is the
        // homepage.
        shadowOf(splash).getNextStartedActivity();
        long sentAt = uptimeMillis();
        splash.onRequestPermissionsResult(124, asked, new int[] {0, 0});
        assertTrue(tempCacheDir.isDirectory());
        assertHomepageAfterTwoSeconds(splash, sentAt);
    }

    @Test
    public void otherRequestCodesAreIgnoredAndADenialMakesNoCacheDir() {
        InitFrameActivity splash = AppStart.launch();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(splash).getNextStartedActivity();
        // Request code 125 is ignored: nothing opens within 3 s and no folder is made.
        splash.onRequestPermissionsResult(125, asked, new int[] {0, 0, 0});
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(tempCacheDir.exists());

        long sentAt = uptimeMillis();
        // -1 is PERMISSION_DENIED: one denial skips the folder, but the homepage still opens.
        splash.onRequestPermissionsResult(124, asked, new int[] {0, -1, 0});
        assertFalse(tempCacheDir.exists());
        assertHomepageAfterTwoSeconds(splash, sentAt);
    }

    @Test
    public void loopEndsOnSetRunningFalse() throws Exception {
        AppStart.allowAndOpenHomepage(AppStart.launch());
        LoopThreadRotation loop = LoopThreadRotation.getInstance();
        AppStart.waitFor(loop::ismIsStart);
        // setRunning(false) must end the thread; join waits up to 5 s for it.
        loop.setRunning(false);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    /** The homepage opens 2000 ms after the splash asked for it at sentAt, and the splash closes. */
    private static void assertHomepageAfterTwoSeconds(Activity splash, long sentAt) {
        // Advances the looper to 1 ms before the deadline, when nothing may have started, then 1
        // ms more. If 50 ms have already passed since sentAt, the first idle covers 1949 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(sentAt + 1999 - uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(HomepageActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

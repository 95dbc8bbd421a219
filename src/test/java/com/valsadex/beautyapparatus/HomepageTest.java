/*
 * Exercises HomepageActivity against the one LoopThreadRotation this sandbox shares between tests.
 * Each test opens a homepage, plays the device through the shared handle, and uses AppStart to
 * wait until the screen changes. After each test the device is disconnected, and the test waits
 * until the loop reports offline, so the next test starts from the same state. frame builds tiny
 * single-colour JPEG frames, and keys adds the zoom and camera-change fields.
 */
package com.valsadex.beautyapparatus;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jni.AOADeviceHandle;
import com.jni.AOADeviceHandle.AOADeviceCameraData;
import com.jni.UStorageDeviceModule;
import com.valsadex.beautyapparatus.logicrelated.LoopThreadRotation;
import com.valsadex.beautyapparatus.uirelated.functionview.HomepageActivity;
import com.valsadex.beautyapparatus.uirelated.otherabout.logmanage.LogWD;
import com.valsadex.beautyapparatus.uirelated.otherabout.valsadexUtil.Constant;
import com.valsadex.visibleremover.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.io.ByteArrayOutputStream;

/** The homepage on the sandbox's one frame loop: each test leaves the device disconnected and offline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomepageTest {

    /**
     * The same handle the loop polls, so connect, queueFrame and disconnect here are exactly what
     * the loop sees.
     */
    private final AOADeviceHandle device = UStorageDeviceModule.getInstance().gStorageCommandHandle;
    private final LoopThreadRotation loop = LoopThreadRotation.getInstance();
    private HomepageActivity home;

    @Before
    public void openHomepage() {
        // A fresh homepage per test; being the newest, it is the one that receives the frames.
        home = AppStart.allowAndOpenHomepage(AppStart.launch());
    }

    @After
    public void disconnect() {
        // Reset first, so the next test's device uses WiFi unless that test sets USB itself.
        Constant.AOA_CAMERA_EXITS = false;
        device.disconnect();
        // Waiting for offline here keeps a late status message from landing in the next test.
        AppStart.waitFor(() -> loop.CURRENT_DEVICE_STATUS == LoopThreadRotation.OFFLINE_STATUS);
    }

    @Test
    public void homepageStartsTheLoopOnceAndTheNewestHomepageGetsTheFrames() {
        // Waits until the loop runs, so the second homepage finds it started and does not start it
        // again.
        AppStart.waitFor(loop::ismIsStart);
        HomepageActivity second = AppStart.allowAndOpenHomepage(AppStart.launch());
        device.connect(false);
        AppStart.showFrame(second, frame(Color.RED));
        // The first homepage never received a bitmap: frames go to the handler registered last.
        assertNull(AppStart.shownBitmap(home));
    }

    @Test
    public void wifiFrameIsShownAndTheDeviceGoesOnline() {
        assertEquals(home.getString(R.string.device_offline), text(R.id.device_status));
        device.connect(false);
        AppStart.showFrame(home, frame(Color.RED));
        assertShown(Color.RED);
        assertEquals(home.getString(R.string.device_online), text(R.id.device_status));
    }

    @Test
    public void offlineAfterTwoSecondsWithoutAFrame() {
        device.connect(false);
        AppStart.showFrame(home, frame(Color.RED));
        long shown = System.currentTimeMillis();
        AppStart.waitFor(() -> text(R.id.device_status).equals(home.getString(R.string.device_offline)));
        // The offline change must come well after the last frame; 1500 ms leaves slack below the
        // two seconds the test name states.
        assertTrue(System.currentTimeMillis() - shown > 1500);
    }

    @Test
    public void offlineFromTheFifthFailedRequestInARowAfterAnAnswerResetsTheCount() {
        // Waits for the loop's 连续4次 log, so a failure series is already under way before the
        // device connects. The frame that follows must restart that count.
        AppStart.waitFor(() -> loopLogs("连续4次") > 0);
        device.connect(false);
        AppStart.showFrame(home, frame(Color.RED));
        // Clears the log, so only failures after the disconnect are counted.
        ShadowLog.clear();
        device.disconnect();
        AppStart.waitFor(() -> text(R.id.device_status).equals(home.getString(R.string.device_offline)));
        int failures = 0;
        // Counts 获取失败 lines up to the first 连续4次 line. Five such lines mean the count restarted
        // from zero after the frame.
        for (LogItem log : ShadowLog.getLogsForTag("LoopThreadRotation")) {
            if (log.msg.startsWith("连续4次")) {
                break;
            }
            failures += log.msg.equals("获取失败") ? 1 : 0;
        }
        assertEquals(5, failures);
    }

    @Test
    public void zoomKeysScaleThePictureNeverBelowNormalAndChangeCameraResetsIt() {
        View image = home.findViewById(R.id.camera_image);
        device.connect(false);
        AppStart.showFrame(home, keys(2, 0));
        // zoom = 2 enlarges the picture: 1.0 becomes 1.25.
        assertTrue(image.getScaleX() > 1f);
        AppStart.showFrame(home, keys(1, 0));
        AppStart.showFrame(home, keys(1, 0));
        // Two steps out from 1.25 give 1.0 and then stay at 1.0, not 0.75.
        assertEquals(1f, image.getScaleY(), 0f);
        AppStart.showFrame(home, keys(2, 0));
        AppStart.showFrame(home, keys(0, 1));
        // changeCamera = 1 resets 1.25 to 1.0.
        assertEquals(1f, image.getScaleX(), 0f);
    }

    @Test
    public void batteryLevelAndPowerStatesAreShown() {
        device.connect(false);
        AOADeviceCameraData frame = frame(Color.RED);
        frame.electricity = 65;
        frame.poweroff = 1;
        AppStart.showFrame(home, frame);
        // The expected text pairs poweroff = 1 with "charging" and "battery power". electricity 65
        // shows as 65%.
        assertEquals("Battery 65% · charging · battery power", text(R.id.battery));
        frame = frame(Color.RED);
        frame.charging = 1;
        AppStart.showFrame(home, frame);
        // charging = 1 with poweroff = 0 gives "not charging · charger power". An electricity left
        // at 0 shows 0%.
        assertEquals("Battery 0% · not charging · charger power", text(R.id.battery));
    }

    @Test
    public void motorStateAndLongSuctionHintAreShown() {
        device.connect(false);
        AOADeviceCameraData frame = frame(Color.RED);
        frame.motor = 1;
        frame.needmove = 1;
        // motor = 1 and needmove = 1 show motor on and the hint; the next frame, with both at 0,
        // turns the motor off and hides the hint.
        AppStart.showFrame(home, frame);
        assertEquals(home.getString(R.string.motor_on), text(R.id.motor));
        assertEquals(View.VISIBLE, home.findViewById(R.id.long_suction_hint).getVisibility());
        AppStart.showFrame(home, frame(Color.RED));
        assertEquals(home.getString(R.string.motor_off), text(R.id.motor));
        assertEquals(View.GONE, home.findViewById(R.id.long_suction_hint).getVisibility());
    }

    @Test
    public void usbFrameIsShownAndWithTheLicenceCheckInForceEachUsbPollWaits10MsMore() throws Exception {
        // Set before connecting, so the loop polls the USB link that device.connect(true) makes
        // live.
        Constant.AOA_CAMERA_EXITS = true;
        device.connect(true);
        AppStart.showFrame(home, frame(Color.BLUE));
        assertShown(Color.BLUE);
        assertFalse(Constant.LICENSE_CHECK_ISOK);
        // The loop logs this line for each USB poll that found no frame.
        String emptyUsbPoll = "请求画面 errCode: 0 isAoaDevice: true";
        long start = SystemClock.uptimeMillis();
        int polls = loopLogs(emptyUsbPoll);
        // Real time, because the polls run on the loop thread.
        Thread.sleep(600);
        polls = loopLogs(emptyUsbPoll) - polls;
        // An empty USB poll sleeps 10 ms for the licence and 20 ms for the empty answer.
        assertTrue(polls > 5);
        // With 20 polls, for example, at least 570 ms must pass; the 30 ms of slack allows for a
        // poll that was already running when timing started.
        assertTrue(SystemClock.uptimeMillis() - start >= 30 * polls - 30);
    }

    @Test
    public void logLinesAndAPollThatThrowsAreLoggedAndTheLoopGoesOn() {
        // Level 2 is Log.VERBOSE, and the tag is this class's simple name.
        LogWD.writeMsg(this, 2, "message");
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("HomepageTest").get(0).type);
        device.connect(false);
        // A frame with null data makes the get throw NullPointerException on data.length. The test
        // expects that logged under the LogWD tag, and the next frame still shown.
        device.queueFrame(new AOADeviceCameraData());
        AppStart.showFrame(home, frame(Color.RED));
        assertTrue(ShadowLog.getLogsForTag("LogWD").get(0).throwable instanceof NullPointerException);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Counts the loop's log lines that begin with the given text.
     */
    private static int loopLogs(String start) {
        return (int) ShadowLog.getLogsForTag("LoopThreadRotation").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private static AOADeviceCameraData keys(int zoom, int changeCamera) {
        AOADeviceCameraData frame = frame(Color.RED);
        frame.zoom = zoom;
        frame.changeCamera = changeCamera;
        return frame;
    }

    private static AOADeviceCameraData frame(int colour) {
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 90; at 16×16 pixels each frame stays small.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        AOADeviceCameraData frame = new AOADeviceCameraData();
        frame.data = jpeg.toByteArray();
        return frame;
    }

    /** The homepage shows the colour, give or take the JPEG's rounding. */
    private void assertShown(int colour) {
        // Masking each channel to its top three bits accepts any value within the same 32-wide
        // band. Pure red 0xFFFF0000 masks to 0xFFE00000, so a red anywhere from 0xE0 to 0xFF still
        // matches.
        assertEquals(colour & 0xFFE0E0E0, AppStart.shownBitmap(home).getPixel(8, 8) & 0xFFE0E0E0);
    }
}

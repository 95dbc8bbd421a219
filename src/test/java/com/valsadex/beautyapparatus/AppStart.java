/*
 * Runs the app under Robolectric the way the system would. launch opens the launcher activity.
 * allowAndOpenHomepage grants whatever the splash asked for, advances the main looper by 2 s and
 * starts the activity the splash opened. With -Dframes, start() also connects the device and feeds
 * each JPEG in that directory as a frame, waiting for each one to show. show prints a screen's
 * visible texts and saves a PNG of it under target/. showFrame, shownBitmap and waitFor let tests
 * push a frame, then run the main looper until the homepage changes.
 */
package com.valsadex.beautyapparatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jni.AOADeviceHandle.AOADeviceCameraData;
import com.jni.UStorageDeviceModule;
import com.valsadex.beautyapparatus.uirelated.InitFrameActivity;
import com.valsadex.beautyapparatus.uirelated.functionview.HomepageActivity;
import com.valsadex.beautyapparatus.uirelated.otherabout.valsadexUtil.Constant;
import com.valsadex.visibleremover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The app's start on Robolectric, its host here (see README): it does the system's part and, given
 * -Dframes=DIR, plays the device. Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        InitFrameActivity splash = launch();
        show(splash, "splash");
        HomepageActivity home = allowAndOpenHomepage(splash);
        if (System.getProperty("frames") != null) {
            // Connects over USB or WiFi according to the current AOA_CAMERA_EXITS flag, so the
            // link matches the one the loop polls.
            UStorageDeviceModule.getInstance().gStorageCommandHandle.connect(Constant.AOA_CAMERA_EXITS);
            // Keeps only names ending in .jpg or .jpeg, in any case. Sorting by name sets the
            // order in which the frames play.
            File[] files = new File(System.getProperty("frames")).listFiles((dir, name) -> name.matches("(?i).*\\.jpe?g"));
            Arrays.sort(files);
            for (File file : files) {
                AOADeviceCameraData frame = new AOADeviceCameraData();
                frame.data = Files.readAllBytes(file.toPath());
                // Fixed battery, charging and motor values, so every played frame shows the same
                // readings.
                frame.electricity = 80;
                frame.charging = 1;
                frame.motor = 1;
                showFrame(home, frame);
            }
        }
        show(home, "homepage");
    }

    public static InitFrameActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launcher intent is expected to open InitFrameActivity; the cast fails if
        // it names any other activity.
        return (InitFrameActivity) start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Answers Allow to what the splash asks for, lets its 2 s pass and starts what it opens. */
    public static HomepageActivity allowAndOpenHomepage(Activity splash) {
        // Null when the splash asked for nothing, because every permission was already granted.
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            // The permission screen that the request started answers (PERMISSION_GRANTED is 0).
            shadowOf(splash).getNextStartedActivity();
            // Grants in the application's shadow as well, so later permission checks agree with
            // the Allow answer.
            shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Runs the splash's delayed start; LaunchTest pins that delay to exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return (HomepageActivity) start(shadowOf(splash).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            // setup() runs create, start, postCreate, resume and visible, so the returned activity
            // is laid out and showing.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The device sends the frame; returns when the homepage shows a new picture. */
    public static void showFrame(HomepageActivity home, AOADeviceCameraData frame) {
        // The wait compares references, so the frame must arrive as a different Bitmap object,
        // even if its pixels are the same.
        Bitmap before = shownBitmap(home);
        UStorageDeviceModule.getInstance().gStorageCommandHandle.queueFrame(frame);
        waitFor(() -> shownBitmap(home) != before);
    }

    public static Bitmap shownBitmap(Activity home) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) home.findViewById(R.id.camera_image)).getDrawable();
        // Null while the image view has no drawable, as before its first frame.
        return shown == null ? null : shown.getBitmap();
    }

    /** Runs the UI thread's messages until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the loop thread runs in real time, not on the
        // looper's simulated clock.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Runs the messages the loop thread has posted so far; without this, none of the
            // handler's updates would happen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Pauses 10 ms between checks so the loop thread has time to post.
            LockSupport.parkNanos(10_000_000);
        }
        throw new AssertionError("timed out");
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + name + ".png");
    }

    private static void print(View view) {
        // Walks the tree depth first and prints only visible TextViews. A hidden group's children
        // are still visited, since only leaf visibility is checked.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }
}

/*
 * Shows the device's camera picture, battery, motor and online state. onCreate binds the views and
 * shows the loop's current status. It then hands the shared LoopThreadRotation this mHandler and a
 * fresh AOADeviceCameraData, registers itself as the status delegate, and starts the loop if it is
 * not running yet. The loop posts messages to mHandler, whose dispatchMessage updates the views on
 * the UI thread. Status changes reported through deviceStatusChange are reposted as DEVICE_OFFLINE
 * messages, so they reach the views the same way. mZoom is the only value the handler carries from
 * one message to the next.
 */
package com.valsadex.beautyapparatus.uirelated.functionview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jni.AOADeviceHandle.AOADeviceCameraData;
import com.valsadex.beautyapparatus.BaseActivity;
import com.valsadex.beautyapparatus.logicrelated.LoopThreadRotation;
import com.valsadex.visibleremover.R;

/**
 * 首页 Shows what the device sends through LoopThreadRotation.
 */
public class HomepageActivity extends BaseActivity implements LoopThreadRotation.DeviceStatusDelegate {

    //每次缩放的步长
    private static final float ZOOM_STEP = 0.25f;
    //正常大小
    private static final float ZOOM_NORMAL = 1f;

    /**
     * Current scale of the picture. It starts at ZOOM_NORMAL, is clamped there on zoom-out, has no
     * upper bound on zoom-in, and is reset by a camera change.
     */
    private float mZoom = ZOOM_NORMAL;

    private ImageView mCameraImage;
    private TextView mDeviceStatus;
    private TextView mBattery;
    private TextView mMotor;
    private TextView mLongSuctionHint;

    //Created on the UI thread: the loop thread's messages are handled there.
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case LoopThreadRotation.REFLASH_IMAGE_SHOW:
                    // The frame's bitmap arrives in msg.obj. The motor and long-suction flags are
                    // read from the loop's static fields when the message is handled; the message
                    // does not carry them.
                    mCameraImage.setImageBitmap((Bitmap) msg.obj);
                    mMotor.setText(LoopThreadRotation.mMotorIsStart ? R.string.motor_on : R.string.motor_off);
                    mLongSuctionHint.setVisibility(LoopThreadRotation.isNeedStart ? View.VISIBLE : View.GONE);
                    break;
                case LoopThreadRotation.DEVICE_OFFLINE:
                    // arg1 carries the status code.
                    showDeviceStatus(msg.arg1);
                    break;
                // msg.obj fills the battery string's first argument: 65 gives "Battery 65% · …",
                // as HomepageTest checks.
                case LoopThreadRotation.DEVICE_ELECTRICITY:
                    // arg1: 1 while charging; arg2: 1 on charger power, else on battery.
                    mBattery.setText(getString(R.string.battery, msg.obj,
                            getString(msg.arg1 == 1 ? R.string.charging : R.string.not_charging),
                            getString(msg.arg2 == 1 ? R.string.charger_power : R.string.battery_power)));
                    break;
                case LoopThreadRotation.IMAGE_ZOOM_SMALL:
                    // One step smaller, but never below normal: 1.25 becomes 1.0, and 1.0 stays
                    // 1.0 rather than 0.75.
                    setZoom(Math.max(ZOOM_NORMAL, mZoom - ZOOM_STEP));
                    break;
                case LoopThreadRotation.IMAGE_ZOOM_BIG:
                    // No upper bound: two zoom-in keys from normal give 1.5.
                    setZoom(mZoom + ZOOM_STEP);
                    break;
                case LoopThreadRotation.CHANGE_CAMERA:
                    // A camera change resets the scale to normal.
                    setZoom(ZOOM_NORMAL);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        mCameraImage = findViewById(R.id.camera_image);
        mDeviceStatus = findViewById(R.id.device_status);
        mBattery = findViewById(R.id.battery);
        mMotor = findViewById(R.id.motor);
        mLongSuctionHint = findViewById(R.id.long_suction_hint);

        // One loop serves every homepage, and each new homepage hands it its own handler and
        // delegate. HomepageTest expects only the newest homepage to receive frames afterwards.
        LoopThreadRotation loopThreadRotation = LoopThreadRotation.getInstance();
        // Shows the loop's last known status right away, before the loop reports any change.
        showDeviceStatus(loopThreadRotation.CURRENT_DEVICE_STATUS);
        loopThreadRotation.setLoopThreadRotationParametes(mHandler, new AOADeviceCameraData());
        loopThreadRotation.setDeviceStatusDelegate(this);
        // The check keeps a second homepage from starting the running thread again, which
        // Thread.start would reject with IllegalThreadStateException.
        if (!loopThreadRotation.ismIsStart()) {
            loopThreadRotation.start();
        }
    }

    //Called on the loop thread: the status is shown on the UI thread.
    @Override
    public void deviceStatusChange(int status, boolean isAoaDevice) {
        // The status goes in arg1. arg2 is unused and isAoaDevice is dropped.
        mHandler.obtainMessage(LoopThreadRotation.DEVICE_OFFLINE, status, 0).sendToTarget();
    }

    /**
     * Any status other than ONLINE_STATUS reads as offline.
     */
    private void showDeviceStatus(int status) {
        mDeviceStatus.setText(status == LoopThreadRotation.ONLINE_STATUS
                ? R.string.device_online : R.string.device_offline);
    }

    /**
     * Scales the view about its pivot, not the bitmap. mZoom keeps the value that the next step
     * builds on.
     */
    private void setZoom(float zoom) {
        mZoom = zoom;
        mCameraImage.setScaleX(zoom);
        mCameraImage.setScaleY(zoom);
    }
}

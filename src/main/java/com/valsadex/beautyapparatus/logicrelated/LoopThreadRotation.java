/*
 * Runs a polling loop on its own thread that keeps asking the native storage command handle for a
 * camera frame, over the USB accessory path or over Wi-Fi depending on Constant.AOA_CAMERA_EXITS.
 * Each successful read posts zoom, camera-switch, battery and frame-bitmap messages to the Handler
 * given through setLoopThreadRotationParametes, and overwrites the static motor and long-suction
 * flags. Empty reads are timed and failed reads are counted, so the DeviceStatusDelegate hears of
 * an online or offline change only when CURRENT_DEVICE_STATUS flips. Callers share one instance
 * from getInstance, set the handler and data object before start(), and call setRunning(false) to
 * end the loop.
 */
package com.valsadex.beautyapparatus.logicrelated;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.valsadex.beautyapparatus.uirelated.otherabout.valsadexUtil.Constant;
import com.valsadex.beautyapparatus.uirelated.otherabout.logmanage.LogWD;
import com.jni.AOADeviceHandle.AOADeviceCameraData;
import com.jni.UStorageDeviceModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 不断循环获取图片的线程  整体的流程控制，比如处理拍照   视频录制  视频录制提醒   设备掉线时刷新UI显示
 * 使用getInstance 进行单例创建。
 */
public class LoopThreadRotation extends Thread {

    //设备在线
    public static final int ONLINE_STATUS = 0;
    //设备掉线
    public static final int OFFLINE_STATUS = 1;
    //设备掉线 现改为UI 显示,刷新View
    public static final int DEVICE_OFFLINE = 102;
    //刷新图片显示
    public static final int REFLASH_IMAGE_SHOW = 100;
    //录制出现错误
    public static final int TAKE_VIDEO_RECODER_ERROR = 101;

    //缩放
    public static final int IMAGE_ZOOM_SMALL = 301;
    public static final int IMAGE_ZOOM_BIG = 302;
    //切换镜头
    public static final int CHANGE_CAMERA = 303;
    //电量显示
    public static final int DEVICE_ELECTRICITY = 304;

    //马达开启状态 默认是关闭
    public static boolean mMotorIsStart = false;
    //是否需要久吸提示
    public static boolean isNeedStart = false;

    private boolean mDevViceoFirstClick = true;

    //是否在运行
    private volatile boolean isRunning = true;
    //是否启动
    private boolean mIsStart = false;


    //当前设备的状态信息
    public int CURRENT_DEVICE_STATUS = OFFLINE_STATUS;

    //单例模式
    private static LoopThreadRotation instance;
    //锁
    private static Lock mLock = new ReentrantLock();
    //与主线程的消息交流对象
    private Handler mHandler;
    //usb 图传数据对象
    private AOADeviceCameraData aoaDeviceCameraData = new AOADeviceCameraData();
    //图像流接收变量
    private byte[] newByte = new byte[200 * 1024];
    //内部存储bitmap
    private Bitmap bitmap;

    //上下限时间
    private long mMaxTime = 2000;

    /**
     * Time of the last decoded frame, or of the first empty read if no frame has arrived yet; the
     * 2000 ms offline timeout is measured from it.
     */
    private long mStartTime = 0;

    //设备状态代理处理
    private DeviceStatusDelegate deviceStatusDelegate;

    /**
     * 设备状态委托
     */
    public interface DeviceStatusDelegate {
        /**
         * 状态改变时的回调
         *
         * @param status
         */
        void deviceStatusChange(int status, boolean isAoaDevice);
    }

    public void setDeviceStatusDelegate(DeviceStatusDelegate deviceStatusDelegate) {
        this.deviceStatusDelegate = deviceStatusDelegate;
    }

    /**
     * Consecutive negative results from the camera read; any result of zero or more resets it to
     * 0.
     */
    private int mErrorNum = 0;


    private LoopThreadRotation() {
    }

    /**
     * Re-checks instance after taking mLock, so a thread that waited on the lock returns the
     * object the first thread built instead of making a second one.
     */
    public static LoopThreadRotation getInstance() {
        if (instance == null) {
            mLock.lock();
            if (instance == null) {
                instance = new LoopThreadRotation();
            }
            mLock.unlock();
        }
        return instance;
    }

    /**
     * 初始化参数
     *
     * @param handler
     * @param aoaDeviceCameraData
     */
    public void setLoopThreadRotationParametes(Handler handler, AOADeviceCameraData aoaDeviceCameraData) {
        // Replaces the AOADeviceCameraData created at field initialisation; each pass hands this
        // object to the camera read and then reads its fields.
        this.mHandler = handler;
        this.aoaDeviceCameraData = aoaDeviceCameraData;
    }

    /**
     * @see Thread
     */
    @Override
    public void run() {
        // Set once the thread body has begun, so ismIsStart reports whether run() is already
        // executing.
        mIsStart = true;
        try {
            while (isRunning) {
                try {
                    // A failure or OutOfMemoryError in one pass is only logged, and polling
                    // continues with the next pass.
                    acceptImageData();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogWD.writeMsg(e);
                } catch (OutOfMemoryError o) {
                    LogWD.writeMsg(o);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void acceptImageData() {

        LogWD.writeMsg(this, Log.VERBOSE, "请求画面");

        // On the USB accessory path, each request waits 10 ms while the license check has not
        // passed.
        if (!Constant.LICENSE_CHECK_ISOK && Constant.AOA_CAMERA_EXITS) {
            SystemClock.sleep(10);
        }

        int errCode = 0;
        boolean isAoaDevice = false;
        if (Constant.AOA_CAMERA_EXITS) {
            isAoaDevice = true;

            errCode = UStorageDeviceModule.getInstance().gStorageCommandHandle.cameraGet
                    (aoaDeviceCameraData);
        } else {
            isAoaDevice = false;
            errCode = UStorageDeviceModule.getInstance().gStorageCommandHandle.cameraWifiGet
                    (aoaDeviceCameraData);
        }

        LogWD.writeMsg(this, Log.VERBOSE, "请求画面 errCode: " + errCode
                + " isAoaDevice: " + isAoaDevice);

        // A positive code means a frame and its control fields arrived, zero means nothing was
        // ready, and a negative code means the read failed.
        if (errCode > 0) {

            //成功后，错误记数
            mErrorNum = 0;

            LogWD.writeMsg(this, Log.VERBOSE, "CURRENT_DEVICE_STATUS: "
                    + CURRENT_DEVICE_STATUS);

            // Going online is reported only from the offline state and only when IS_OTGCAMERA_HIGH
            // is false; if no handler is set yet, the rest of this frame is dropped after the
            // callback.
            if (deviceStatusDelegate != null && CURRENT_DEVICE_STATUS == OFFLINE_STATUS
                    && !Constant.IS_OTGCAMERA_HIGH) {
                CURRENT_DEVICE_STATUS = ONLINE_STATUS;
                deviceStatusDelegate.deviceStatusChange(ONLINE_STATUS, isAoaDevice);
                if (mHandler == null) {
                    return;
                }
            }
            // A take value of 3 matches this check and the next, so both buttons are logged.
            if (aoaDeviceCameraData.take == 1 || aoaDeviceCameraData.take == 3) {
                LogWD.writeMsg(this, Log.VERBOSE, "物理拍摄按键按下");
            }

            if (aoaDeviceCameraData.take == 2 || aoaDeviceCameraData.take == 3) {
                LogWD.writeMsg(this, Log.VERBOSE, "物理录制按键按下");
            }

            if (aoaDeviceCameraData.take == 0) {
            }

            // Zoom and camera-switch messages are sent on every frame that carries the flag, so
            // the UI gets one message per polled frame while the device keeps reporting it.
            if (aoaDeviceCameraData.zoom == 1) {
                LogWD.writeMsg(this, Log.VERBOSE, "缩小");
                if (mHandler != null)
                    mHandler.sendEmptyMessage(IMAGE_ZOOM_SMALL);
            }
            if (aoaDeviceCameraData.zoom == 2) {
                LogWD.writeMsg(this, Log.VERBOSE, "放大");
                if (mHandler != null)
                    mHandler.sendEmptyMessage(IMAGE_ZOOM_BIG);
            }

            if (aoaDeviceCameraData.changeCamera == 1) {
                LogWD.writeMsg(this, Log.VERBOSE, "切换摄像头");
                if (mHandler != null)
                    mHandler.sendEmptyMessage(CHANGE_CAMERA);
            }

            LogWD.writeMsg(this, Log.VERBOSE, "electricity 电量： " + aoaDeviceCameraData
                    .electricity);
            // Sent with every frame: obj holds the battery level, arg1 the poweroff field and arg2
            // the charging field.
            if (mHandler != null) {
                Message electricitymsg = Message.obtain();
                electricitymsg.what = DEVICE_ELECTRICITY;
                //电量显示
                electricitymsg.obj = aoaDeviceCameraData.electricity;
                //电量状态 用来显示是否正在充电
                electricitymsg.arg1 = aoaDeviceCameraData.poweroff;
                //电源状态 用来显示是否是充电器供电还是电池供电
                electricitymsg.arg2 = aoaDeviceCameraData.charging;
                mHandler.sendMessage(electricitymsg);
            }

            //马达判断数据
            int motor = aoaDeviceCameraData.motor;
            LogWD.writeMsg(this, Log.VERBOSE, "马达开关 " + motor);
            // Both static flags are overwritten from every frame, so they always reflect the most
            // recent successful read.
            mMotorIsStart = motor == 1;

            //是否需要持续进行吸尘   需要给出提示
            int needmove = aoaDeviceCameraData.needmove;
            isNeedStart = needmove == 1;

            LogWD.writeMsg(this, Log.VERBOSE, "是否需要久吸提示 " + needmove + "  " + isNeedStart);
            Log.d("debugtag", "是否需要久吸提示 " + needmove + "  " + isNeedStart);

            LogWD.writeMsg(this, Log.VERBOSE, "图像大小 " + aoaDeviceCameraData.data.length);

            //将byte[] 转化为 bitmap 回调到UI线程
            Bitmap bitmap = byteToBitmap(aoaDeviceCameraData.data);
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = REFLASH_IMAGE_SHOW;
                msg.obj = bitmap;
                msg.arg1 = aoaDeviceCameraData.data.length;

                mHandler.sendMessage(msg);
            }

            //记录结束时间 避免无图状态的侦测
            mStartTime = System.currentTimeMillis();

        } else if (errCode == 0) {

            //成功后，错误记数
            mErrorNum = 0;

            // Starts the timeout clock when empty reads come before any frame, so a device that
            // never sends an image is still reported offline.
            if (mStartTime == 0) {
                mStartTime = System.currentTimeMillis();
            }

            // For example, with the last frame at 10000 ms and only empty reads afterwards, the
            // offline callback fires on the first read at or after 12000 ms; later reads do not
            // repeat it because the status is already offline.
            if (System.currentTimeMillis() - mStartTime >= mMaxTime) {
                LogWD.writeMsg(this, Log.VERBOSE, "连续2s未获取到图像  掉线");
                if (deviceStatusDelegate != null && CURRENT_DEVICE_STATUS == ONLINE_STATUS) {
                    CURRENT_DEVICE_STATUS = OFFLINE_STATUS;
                    deviceStatusDelegate.deviceStatusChange(OFFLINE_STATUS, isAoaDevice);
                }
            }

            LogWD.writeMsg(this, Log.VERBOSE, "休眠20毫秒");

            SystemClock.sleep(20);

        } else if (errCode < 0) {

            LogWD.writeMsg(this, Log.VERBOSE, "获取失败");
            // The check comes before the increment: the counts seen are 0, 1, 2, 3 and then 4, so
            // offline is reported on the fifth straight failure, after four 500 ms sleeps.
            if (mErrorNum >= 4) {
                LogWD.writeMsg(this, Log.VERBOSE, "连续4次获取失败处理  规避网络不好时某一次获取失败");

                if (deviceStatusDelegate != null && CURRENT_DEVICE_STATUS == ONLINE_STATUS) {
                    CURRENT_DEVICE_STATUS = OFFLINE_STATUS;
                    deviceStatusDelegate.deviceStatusChange(OFFLINE_STATUS, isAoaDevice);
                }
            }
            LogWD.writeMsg(this, Log.VERBOSE, "休眠500毫秒");

            SystemClock.sleep(500);
            mErrorNum++;
        }
    }

    /**
     * 将图片流的字节数组转为bitmap
     *
     * @param imgByte 图片的字节数组
     * @return bitmap对象
     */
    public Bitmap byteToBitmap(byte[] imgByte) {

        // Decodes at full size, because inSampleSize is 1, and passes the bitmap field as inBitmap
        // so that its memory can be reused. The result is read straight back from the
        // SoftReference, so the caller gets an ordinary reference, or null when decoding fails.
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inBitmap = bitmap;
        options.inSampleSize = 1;
        InputStream input = new ByteArrayInputStream(imgByte);

        SoftReference<Bitmap> softRef = new SoftReference<>(BitmapFactory.decodeStream(input, null, options));
        Bitmap bit = softRef.get();

        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bit;
    }


    /**
     * Rotates by alpha degrees about the top-left origin. createBitmap can hand back the same
     * object when nothing changes, so origin is recycled only when a distinct bitmap was produced.
     */
    private Bitmap rotateBitmap(Bitmap origin, float alpha) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(alpha);
        // 围绕原地进行旋转
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        if (newBM.equals(origin)) {
            return newBM;
        }
        origin.recycle();
        return newBM;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * isRunning is volatile, so the loop sees the new value on its next check; the current pass
     * still finishes, including a sleep of up to 500 ms.
     */
    public void setRunning(boolean running) {
        isRunning = running;
    }

    public Handler getmHandler() {
        return mHandler;
    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public AOADeviceCameraData getAoaDeviceCameraData() {
        return aoaDeviceCameraData;
    }

    public void setAoaDeviceCameraData(AOADeviceCameraData aoaDeviceCameraData) {
        this.aoaDeviceCameraData = aoaDeviceCameraData;

    }

    public boolean ismIsStart() {
        return mIsStart;
    }

    //当前设备的状态信息
    public void setCURRENT_DEVICE_STATUS(int CURRENT_DEVICE_STATUS) {
        this.CURRENT_DEVICE_STATUS = CURRENT_DEVICE_STATUS;
    }
}

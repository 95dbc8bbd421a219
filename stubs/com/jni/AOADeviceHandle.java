/*
 * Stand-in for the device's native (JNI) command handle, which cannot be had here: a start or a
 * test plays the device, connecting it over USB (AOA) or WiFi and queueing the frames it sends.
 * A get on the connected link copies the next frame in and answers its data length, or answers 0
 * after 20 ms when none is waiting; on a link that is not connected it answers -1 after 20 ms.
 */
package com.jni;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

public class AOADeviceHandle {

    private final ConcurrentLinkedQueue<AOADeviceCameraData> frames = new ConcurrentLinkedQueue<>();
    //连接方式 null: not connected
    private volatile Boolean usbConnected;

    /** One frame: the picture (JPEG) and the device's keys, battery and motor. */
    public static class AOADeviceCameraData {
        public int take, zoom, changeCamera, electricity, poweroff, charging, motor, needmove;
        public byte[] data;
    }

    public void connect(boolean usb) {
        usbConnected = usb;
    }

    public void disconnect() {
        usbConnected = null;
        frames.clear();
    }

    public void queueFrame(AOADeviceCameraData frame) {
        frames.add(frame);
    }

    public int cameraGet(AOADeviceCameraData out) {
        return get(true, out);
    }

    public int cameraWifiGet(AOADeviceCameraData out) {
        return get(false, out);
    }

    private int get(boolean usb, AOADeviceCameraData out) {
        boolean connected = Boolean.valueOf(usb).equals(usbConnected);
        AOADeviceCameraData frame = connected ? frames.poll() : null;
        if (frame == null) {
            // The link's round trip
            LockSupport.parkNanos(20_000_000);
            return connected ? 0 : -1;
        }
        out.take = frame.take;
        out.zoom = frame.zoom;
        out.changeCamera = frame.changeCamera;
        out.electricity = frame.electricity;
        out.poweroff = frame.poweroff;
        out.charging = frame.charging;
        out.motor = frame.motor;
        out.needmove = frame.needmove;
        out.data = frame.data;
        return frame.data.length;
    }
}

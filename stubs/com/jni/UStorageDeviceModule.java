/*
 * Stand-in for the device's native (JNI) module, which cannot be had here: it holds the one
 * command handle that talks to the device. See AOADeviceHandle.
 */
package com.jni;

public class UStorageDeviceModule {

    private static final UStorageDeviceModule instance = new UStorageDeviceModule();

    public final AOADeviceHandle gStorageCommandHandle = new AOADeviceHandle();

    public static UStorageDeviceModule getInstance() {
        return instance;
    }
}

package com.valsadex.beautyapparatus.uirelated.otherabout.logmanage;

import android.util.Log;

/**
 * 日志管理 The app's log, on android.util.Log.
 */
public class LogWD {

    /**
     * @param owner its class name is the tag
     * @param level an android.util.Log priority
     */
    public static void writeMsg(Object owner, int level, String msg) {
        Log.println(level, owner.getClass().getSimpleName(), msg);
    }

    public static void writeMsg(Throwable throwable) {
        Log.e("LogWD", throwable.toString(), throwable);
    }
}

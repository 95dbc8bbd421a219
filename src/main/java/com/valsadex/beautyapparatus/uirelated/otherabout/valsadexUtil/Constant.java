package com.valsadex.beautyapparatus.uirelated.otherabout.valsadexUtil;

public class Constant {

    //授权校验是否通过 Nothing in this app sets it: the licence check stays in force.
    public static boolean LICENSE_CHECK_ISOK = false;

    //USB (AOA) 摄像头是否存在 While true the frames come over USB, else over WiFi.
    public static boolean AOA_CAMERA_EXITS = false;

    //OTG 高清摄像头 While true the device is not reported online.
    public static boolean IS_OTGCAMERA_HIGH = false;
}

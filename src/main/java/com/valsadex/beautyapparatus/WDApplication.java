package com.valsadex.beautyapparatus;

import android.app.Application;

import java.io.File;

public class WDApplication extends Application {

    //临时缓存文件夹的名称
    public static final String TEMP_CACHE_DIR = "temp";

    private static WDApplication instance;

    public static WDApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    //Makes the app's temp cache folder on external storage: it needs the storage permissions.
    public void createTempCacheDir() {
        new File(getExternalCacheDir(), TEMP_CACHE_DIR).mkdirs();
    }
}

/*
 * Acts as a splash screen: on creation it checks camera and storage permissions at runtime on API
 * 23 and later and requests any that are denied. After a 2000 ms delay posted through its Handler,
 * it opens the home page through MainFrameHandleInstance. The temp cache directory is created only
 * when every permission is already held or granted; after a denial the app still goes to the home
 * page but skips the directory.
 */
package com.valsadex.beautyapparatus.uirelated;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.valsadex.beautyapparatus.BaseActivity;
import com.valsadex.beautyapparatus.WDApplication;
import com.valsadex.beautyapparatus.uirelated.functionview.MainFrameHandleInstance;
import com.valsadex.beautyapparatus.uirelated.otherabout.valsadexUtil.SystemUtil;
import com.valsadex.visibleremover.R;

import java.util.ArrayList;

public class InitFrameActivity extends BaseActivity {

    private static final int GOTO_HOMEPAGE = 0;

    /**
     * Overrides dispatchMessage rather than handleMessage, so every message reaches the switch
     * directly; only GOTO_HOMEPAGE triggers anything.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case GOTO_HOMEPAGE:
                    gotoHomepage();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initframe);
        SystemUtil.setStatusBarColor(this);
        checkPermission();
    }

    private void gotoHomepage() {
        MainFrameHandleInstance.getInstance().showHomepageActivity(this);
    }

    private String[] needRequestPermissions = new String[] {
            "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Used only to match the result callback to this request.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Holds the permissions that were denied when requested, so the result callback judges only
     * those.
     */
    private ArrayList<String> needRPDatas;

    /**
     * Below API 23 permissions are granted at install time, so navigation is scheduled at once.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needRPDatas = checkAllPermissions();
            if (needRPDatas.size() == 0) {
                mHandler.sendEmptyMessageDelayed(GOTO_HOMEPAGE, 2000);
                WDApplication.getInstance().createTempCacheDir();
            } else {
                requestPermissions(needRPDatas.toArray(new String[needRPDatas.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        } else {
            mHandler.sendEmptyMessageDelayed(GOTO_HOMEPAGE, 2000);
            WDApplication.getInstance().createTempCacheDir();
        }
    }

    /**
     * 判断权限是否都给了
     */
    public ArrayList<String> checkAllPermissions() {
        // Keeps each permission whose check reports it denied; an empty list means nothing needs
        // requesting.
        ArrayList<String> needRequestDatas = new ArrayList<>();
        for (String permission : needRequestPermissions) {
            if (checkPermission(permission)) {
                needRequestDatas.add(permission);
            }
        }
        return needRequestDatas;
    }

    /**
     * @param permission 权限的名称 例如：android.Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @return true 表示需要获取权限，false 表示已获取权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each returned permission is matched against needRPDatas, and a denied match clears
        // isAllPass, which stops the outer loop at the next index. Results for permissions not in
        // the list are ignored, and an interrupted request with empty arrays leaves isAllPass
        // true.
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                boolean isAllPass = true;
                for (int i = 0; i < permissions.length; i++) {
                    String permissionResoult = permissions[i];
                    if (!isAllPass) {
                        break;
                    }
                    for (String permission : needRPDatas) {
                        if (permissionResoult.equals(permission)) {
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                isAllPass = false;
                                break;
                            }
                        }
                    }
                }

                if (isAllPass) {
                    mHandler.sendEmptyMessageDelayed(GOTO_HOMEPAGE, 2000);
                    WDApplication.getInstance().createTempCacheDir();
                } else {
                    // A denial still leads to the home page after the same delay, but without
                    // creating the temp cache directory.
                    mHandler.sendEmptyMessageDelayed(GOTO_HOMEPAGE, 2000);
                }

            }
            break;
            default:
                break;
        }
    }

}

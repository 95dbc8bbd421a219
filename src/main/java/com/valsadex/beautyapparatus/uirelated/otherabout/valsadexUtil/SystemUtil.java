/*
 * Holds one helper that colours an activity's status bar with the app's status_bar colour.
 */
package com.valsadex.beautyapparatus.uirelated.otherabout.valsadexUtil;

import android.app.Activity;
import android.view.WindowManager;

import com.valsadex.visibleremover.R;

public class SystemUtil {

    /**
     * 设置状态栏颜色
     */
    public static void setStatusBarColor(Activity activity) {
        // Without this flag the window leaves the bar's background to the system, and
        // setStatusBarColor has no visible effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.status_bar));
    }
}

/*
 * Lazily created single instance whose one job is moving from the current activity to
 * HomepageActivity.
 */
package com.valsadex.beautyapparatus.uirelated.functionview;

import android.app.Activity;
import android.content.Intent;

public class MainFrameHandleInstance {

    private static MainFrameHandleInstance instance;

    private MainFrameHandleInstance() {
    }

    /**
     * Synchronized, so two threads making the first call at once cannot create two instances.
     */
    public static synchronized MainFrameHandleInstance getInstance() {
        if (instance == null) {
            instance = new MainFrameHandleInstance();
        }
        return instance;
    }

    //Opens the homepage and closes the activity that opens it.
    public void showHomepageActivity(Activity activity) {
        activity.startActivity(new Intent(activity, HomepageActivity.class));
        // Finishing the caller takes it off the back stack, so Back from the homepage does not
        // return to it.
        activity.finish();
    }
}

package in.org.garnoria.slbus.core;

import android.app.Activity;

import in.org.garnoria.slbus.ui.SmarLivingApplication;

/**
 * Holds the activity in the foreground. BaseActivity sets it in onCreate and onResume, so it is
 * null until the first screen starts.
 */
public class AppInfo {

    private static Activity mActivity;

    public static Activity getActivity() {
        return mActivity;
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * The application of the current activity; needs an activity to be set.
     */
    public static SmarLivingApplication getApp() {
        return (SmarLivingApplication) mActivity.getApplication();
    }
}

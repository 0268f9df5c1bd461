/*
 * Holds the current Activity and Context in one lazily created process-wide instance, so static
 * helpers elsewhere can reach them without being passed either.
 */
package com.garnoria.apps.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class Idm  {

    private static final String TAG="SmartLiving";
    protected Activity mActivity;

    protected Context mContext;

    private static Idm mInstance = null;

    /**
     * The instance is created on first call without locking, so these calls should come from one
     * thread.
     */
    public static Idm instance() {
        if( mInstance == null) {
            mInstance = new Idm();
        }
        return mInstance;
    }

    public static android.content.Context getContext() {
        return Idm.instance().mContext;
    }
    public static android.content.res.Resources resources() {
        if(Idm.instance().mContext == null)
            return null;
        return Idm.instance().mContext.getResources();
    }

    public static void setContext(Context ctx) {
        Idm.instance().mContext = ctx;
    }

    /**
     * When isSetContext is true, stores the application context (not the activity), or null for a
     * null activity; false leaves the context as it was.
     */
    public static void setActivity(Activity activity, boolean isSetContext) {
        Idm.instance().mActivity = activity;

        if(isSetContext){
            if(activity == null) {
                Idm.setContext(null);
            } else {
                Idm.setContext(activity.getApplicationContext());
            }
        }
    }

    public static Activity getActivity() {
        return Idm.instance().mActivity;
    }

}

package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.model.CallBack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Takes one location fix through LocationHelper and passes it, or null when none came, to the
 * callback on the UI thread.
 */
public class LocationControl extends AsyncTask<Object, Object, Location> {
    /** How long to wait for a fresh fix before the newest cached one is taken. */
    private static final long FIX_TIMEOUT_SECONDS = 20;
    private Activity activity;
    CallBack callback;
    private ProgressDialog progressDialog = null;

    public LocationControl(Activity activity, CallBack cb) {
        this.activity = activity;
        this.callback = cb;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = CommonDialogUtils.createProgressDialog(activity);
        super.onPreExecute();
    }

    @Override
    protected Location doInBackground(Object... objects) {
        final Location[] fix = new Location[1];
        final CountDownLatch gotFix = new CountDownLatch(1);
        LocationHelper helper = new LocationHelper();
        LocationHelper.LocationResult result = new LocationHelper.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                fix[0] = location;
                gotFix.countDown();
            }
        };
        helper.getLocation(activity, result);
        try {
            if (!gotFix.await(FIX_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // By now getLocation's runnable has set up the location manager, which
                // GetLastLocation needs; it reports through the same result, null included.
                helper.GetLastLocation(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fix[0];
    }

    @Override
    protected void onPostExecute(Location location) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {

            }
        }
        callback.onCallback(location, location != null ? "success" : "fail");
    }
}

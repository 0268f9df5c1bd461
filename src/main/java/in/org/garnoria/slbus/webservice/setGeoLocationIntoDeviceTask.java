/*
 * Sends a geotag to the device at the given IP address on a background thread and passes the
 * device's parsed JSON reply to a callback. onPreExecute can show a progress dialog on the
 * activity. doInBackground builds a dinfo/geotag packet and sends it through BusCom with the app
 * UUID. onPostExecute closes the dialog and reports the reply.
 */
package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;

import org.json.JSONObject;

public class setGeoLocationIntoDeviceTask extends AsyncTask {
    private String geoTag;
    private String ipAddress;
    CallBack callback;
    private Activity activity;
    private boolean isProgressbar;
    private ProgressDialog progressDialog = null;

    public setGeoLocationIntoDeviceTask(CallBack cb, boolean isProgressbar, Activity activity, String ipAddress, String geoTag) {
        this.callback = cb;
        this.isProgressbar = isProgressbar;
        this.activity = activity;
        this.ipAddress = ipAddress;
        this.geoTag = geoTag;
    }

    @Override
    protected void onPreExecute() {

        if (this.isProgressbar) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);

        }
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... objects) {
        JSONObject obj = null;
        // Any failure while building, sending or parsing is printed and leaves obj null, so the
        // task returns null instead of throwing.
        try {
           String pkt  = "{\"dinfo\":{\"geotag\":\""+geoTag+"\"}}";
            BusCom bc = new BusCom(pkt, BusCom.getUrl(ipAddress), AppSettingsSmartLiving.getUuid(), null);
            String response = bc.send(AppSettingsSmartLiving.getUuid());
            obj = BusCom.deviceReply(response);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return obj;
    }

    @Override
    protected void onPostExecute(Object result) {

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {

            }

        }

        // A null result produces no callback at all, so a failed send gives the caller no notice.
        if (result != null) {
            callback.onCallback((JSONObject) result, "success");
        }



    }
}

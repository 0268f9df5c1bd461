package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;

import org.json.JSONObject;

/**
 * Asks the device at ipAddress for its geoTag and passes its JSON reply to the callback.
 */
public class getGeoLocationIntoDeviceTask extends AsyncTask {
    private String ipAddress;
    CallBack callback;
    private Activity activity;
    private boolean isProgressbar;
    private ProgressDialog progressDialog = null;

    public getGeoLocationIntoDeviceTask(CallBack cb, boolean isProgressbar, Activity activity, String ipAddress) {
        this.callback = cb;
        this.isProgressbar = isProgressbar;
        this.activity = activity;
        this.ipAddress = ipAddress;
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
        // Stays empty if the send or the JSON parse throws; the callers then find no geotag.
        JSONObject obj = new JSONObject();
        try {
            String pkt = "{\"dinfo\":{\"geotag\":\"?\"}}";
            BusCom bc = new BusCom(pkt, BusCom.getUrl(ipAddress), AppSettingsSmartLiving.getUuid(), null);
            String response = bc.send(AppSettingsSmartLiving.getUuid());
            obj = new JSONObject(response);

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

        // The reply goes over as it came, cloud wrapper included; the callers unwrap it.
        callback.onCallback((JSONObject) result, "success");
    }
}

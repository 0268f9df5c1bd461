package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the cloud whether one device is registered. The message to the callback is exactly
 * "registered" or "not registered", or "error" when the cloud gives no answer for the uuid.
 */
public class CheckDeviceRegisteredOrNot extends AsyncTask<String, Object, String> {
    private ProgressDialog progressDialog = null;
    private Activity activity;
    CallBack callback;

    public CheckDeviceRegisteredOrNot(Activity activity, CallBack cb) {
        this.activity = activity;
        this.callback = cb;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = CommonDialogUtils.createProgressDialog(activity);
        super.onPreExecute();
    }

    /**
     * strings: the user name, then the uuid. The cloud answers by uuid alone, for any account.
     */
    @Override
    protected String doInBackground(String... strings) {
        String uuid = strings[1];
        try {
            JSONObject reply = new JSONObject(BusCom.cloud(BusCom.CLOUD_CHECK_UUIDS, "uuids", new JSONArray(Collections.singletonList(uuid))));
            if (reply.getBoolean("status")) {
                JSONArray uuids = reply.getJSONObject("data").getJSONArray("uuids");
                for (int i = 0; i < uuids.length(); i++) {
                    JSONObject entry = uuids.getJSONObject(i);
                    if (entry.has(uuid)) {
                        return entry.getString(uuid).length() > 0 ? "registered" : "not registered";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error";
    }

    @Override
    protected void onPostExecute(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        callback.onCallback(null, message);
    }
}

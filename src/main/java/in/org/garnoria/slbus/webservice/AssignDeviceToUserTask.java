package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assigns devices to a cloud account, signing in as the given user. The callback gets the reply,
 * {"status":"pass","data":{"added":[..],"not added":[..]}} or {"status":"fail","msg":".."}, as a
 * JSONObject and its status as the message.
 */
public class AssignDeviceToUserTask extends AsyncTask<String, Object, JSONObject> {
    private ProgressDialog progressDialog = null;
    private Activity activity;
    /** Filled by the caller after construction; read when the task runs. */
    private JSONArray devices;
    CallBack callback;

    public AssignDeviceToUserTask(Activity activity, JSONArray devices, CallBack cb) {
        this.activity = activity;
        this.devices = devices;
        this.callback = cb;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = CommonDialogUtils.createProgressDialog(activity);
        super.onPreExecute();
    }

    /**
     * strings: the email and password to sign in with, then the email of the account that gets
     * the devices.
     */
    @Override
    protected JSONObject doInBackground(String... strings) {
        try {
            return new JSONObject(BusCom.cloud(BusCom.CLOUD_ASSIGN_DEVICES,
                    "username", strings[0], "password", strings[1], "target", strings[2], "devices", devices));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject failed = new JSONObject();
        try {
            failed.put("status", "fail").put("msg", "Something went wrong. Please try again.");
        } catch (Exception ignored) {
        }
        return failed;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        callback.onCallback(result, result.optString("status"));
    }
}

/*
 * Sends every uuid in uuidList to the cloud in a single request on a worker thread. The reply
 * string is then handed to the callback on the UI thread, optionally behind a progress dialog.
 */
package in.org.garnoria.slbus.webservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;

import java.util.List;

import org.json.JSONArray;

/**
 * Asks the cloud which of the uuids are registered. The callback gets the raw reply, shaped
 * {"status":true,"data":{"uuids":[{"<uuid>":""}]}} where "" means not registered, as both object
 * and message; "" when the request fails.
 */
public class CheckRegisterUuidTask extends AsyncTask<Object, Object, String> {
    private ProgressDialog progressDialog = null;

    CallBack callback;
    private boolean isProgressbar;
    private FragmentActivity activity;
    private List<String> uuidList;

    public CheckRegisterUuidTask(CallBack callback, boolean isProgressbar, FragmentActivity activity, List<String> uuidList) {
        this.callback = callback;
        this.isProgressbar = isProgressbar;
        this.activity = activity;
        this.uuidList = uuidList;
    }

    @Override
    protected void onPreExecute() {
        // Without isProgressbar, progressDialog stays null and onPostExecute skips the dismissal.
        if (isProgressbar) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);
        }

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... objects) {
        String result = null;
        try {
            // The list is read when the task runs, not when it is built. An empty list is sent as
            // [].
            result = BusCom.cloud(BusCom.CLOUD_CHECK_UUIDS, "uuids", new JSONArray(uuidList));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure maps to "" rather than null, so callers can test isEmpty().
        return result == null ? "" : result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        callback.onCallback(result, result);
    }
}

/*
 * Runs the cloud password-recovery request on a worker thread, with an optional progress dialog.
 * On the UI thread the reply is parsed with Gson into a ServerLoginResponse, and its msg is shown
 * in an alert. The callback then gets the raw reply and that message.
 */
package in.org.garnoria.slbus.webservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.model.ServerLoginResponse;

import java.util.List;

import org.json.JSONArray;

/**
 * Password recovery through the cloud: the cloud sends the password of a group lock
 * (isGroupLock) or of a door lock, labelled with name, to the account the devices are registered
 * to, and answers {"status":..,"msg":".."}, which is shown. The callback runs once, when it is
 * done.
 */
public class checkDeviceRegisterOrNotTask extends AsyncTask<Object, Object, String> {
    private ProgressDialog progressDialog = null;

    CallBack callback;
    private boolean isProgressbar;
    private FragmentActivity activity;
    /**
     * The uuids of the devices whose lock password is to be recovered.
     */
    private List<String> uuidList;
    /**
     * Sent to the cloud together with isGroupLock and name as separate request fields.
     */
    private String password;
    private boolean isGroupLock;
    private String name;

    public checkDeviceRegisterOrNotTask(CallBack callback, boolean isProgressbar, FragmentActivity activity, List<String> uuidList, String password, boolean isGroupLock, String name) {
        this.callback = callback;
        this.isProgressbar = isProgressbar;
        this.activity = activity;
        this.uuidList = uuidList;
        this.password = password;
        this.isGroupLock = isGroupLock;
        this.name = name;
    }

    @Override
    protected void onPreExecute() {
        if (isProgressbar) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);
        }

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... objects) {
        String result = null;
        try {
            // isGroupLock goes into the request as a boolean, not a string.
            result = BusCom.cloud(BusCom.CLOUD_RECOVER_PASSWORD, "uuids", new JSONArray(uuidList),
                    "password", password, "isGroupLock", isGroupLock, "name", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when the request throws, and that null is handled in onPostExecute.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        ServerLoginResponse serverResponse = null;
        try {
            // Gson returns null for a null input, and malformed JSON throws here and is caught.
            // Both cases lead to the fallback message.
            serverResponse = new Gson().fromJson(result, ServerLoginResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fallback is used when there is no parsed reply at all.
        String msg = serverResponse != null ? serverResponse.getMsg() : "Something went wrong.";
        // The alert is raised before the callback runs, so the user sees the outcome whatever the
        // caller does.
        DialogUtils.showAlertDialog(activity, "Forgot Password", msg, "OK", R.drawable.default_error, null);
        // The raw reply string, possibly null, goes with the message that was shown.
        callback.onCallback(result, msg);
    }
}

package in.org.garnoria.slbus.webservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;

import org.json.JSONObject;

/**
 * Sets the lock password of one group on the device at ipAddress:
 * {"groupinfo":{"gk":"<group char>","pw":"1234"}}, the group encoded as for the group query; the
 * device answers {"groupinfo":{"status":"success"}}.
 * The callback runs only when the device confirms, as the callers take every callback as success.
 */
public class setGroupLockTask extends AsyncTask {
    private String ipAddress;
    private int groupNumber;
    private String uuid;
    private String password;
    CallBack callback;
    private FragmentActivity activity;
    private boolean isProgressbar;
    private ProgressDialog progressDialog = null;

    public setGroupLockTask(CallBack cb, boolean isProgressbar, FragmentActivity activity, String ipAddress, int groupNumber, String uuid, String password) {
        this.callback = cb;
        this.isProgressbar = isProgressbar;
        this.activity = activity;
        this.ipAddress = ipAddress;
        this.groupNumber = groupNumber;
        this.uuid = uuid;
        this.password = password;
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
        // Stays null if the send or the JSON parse throws, or the device does not confirm.
        JSONObject obj = null;
        try {
            JSONObject lock = new JSONObject()
                    .put("gk", String.valueOf(BusCom.getStringOfIntegerValue(groupNumber)))
                    .put("pw", password);
            String pkt = new JSONObject().put("groupinfo", lock).toString();
            BusCom bc = new BusCom(pkt, BusCom.getUrl(ipAddress), uuid, activity);
            JSONObject reply = BusCom.deviceReply(bc.send(uuid));
            if ("success".equals(reply.getJSONObject("groupinfo").optString("status"))) {
                obj = reply;
            }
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

        if (result != null) {
            callback.onCallback((JSONObject) result, "success");
        }
    }
}

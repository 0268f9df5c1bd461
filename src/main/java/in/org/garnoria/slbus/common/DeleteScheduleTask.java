/*
 * Runs one request off the main thread that writes the given timer event back with its hour,
 * minute, second, byte and flag fields all set to zero, keyed by the event's id. A progress dialog
 * is shown in onPreExecute and dismissed in onPostExecute, unless hideProgress was set through the
 * second constructor.
 */
package in.org.garnoria.slbus.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.Tevents;

public class DeleteScheduleTask extends AsyncTask<Void, Void, String> {
    private ProgressDialog progressDialog = null;
    Tevents tEvent;
    Activity activity;
    Node node;
    private boolean hideProgress = false;

    public DeleteScheduleTask(Tevents tEvent, Activity activity, Node node) {
        this.tEvent = tEvent;
        this.activity = activity;
        this.node = node;

    }

    public DeleteScheduleTask(Tevents tEvent, Activity activity, boolean hideProgress) {
        this.tEvent = tEvent;
        this.activity = activity;
        this.hideProgress = hideProgress;
    }

    @Override
    protected void onPreExecute() {
        if (!hideProgress) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);
            progressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        // Exceptions raised while dismissing are printed and swallowed; the send result itself is
        // not inspected.
        try {
            if (!hideProgress) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // For id 3 the body is
        // {"tinfo":{"tevents":"set","id":3,"hr":0,"min":0,"sec":0,"byte1":0,"byte2":0,"tflg":0}}.
        // The device IP and UUID come from AppSettingsSmartLiving, not from the activity.
        String body = "{\"tinfo\":{\"tevents\":\"set\",\"id\":"
                + tEvent.getId() + ",\"hr\":0,\"min\":0,\"sec\":0,\"byte1\":0,\"byte2\":0,\"tflg\":0}}";
        String url = BusCom.getUrl(AppSettingsSmartLiving.getDeviceIpAddress());
        BusCom busCom = new BusCom(body, url, AppSettingsSmartLiving.getUuid(), activity);
        return busCom.send(AppSettingsSmartLiving.getUuid());
    }

}

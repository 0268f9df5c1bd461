package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;

import org.json.JSONObject;

/**
 * Clears the head message (heading, text and link) on the device at ipAddress. The callback gets
 * TRUE when the device answers with its cleared message, otherwise FALSE, and the IP address.
 */
public class DeleteHeadMsg extends AsyncTask<Object, Object, Boolean> {
    private Activity activity;
    private String ipAddress;
    private String uuid;
    CallBack callback;

    public DeleteHeadMsg(Activity activity, String ipAddress, String uuid, CallBack cb) {
        this.activity = activity;
        this.ipAddress = ipAddress;
        this.uuid = uuid;
        this.callback = cb;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        try {
            String pkt = "{\"dinfo\":{\"msghead\":\"\",\"msgtext\":\"\",\"msgurl\":\"\"}}";
            BusCom bc = new BusCom(pkt, BusCom.getUrl(ipAddress), uuid, activity);
            JSONObject obj = BusCom.deviceReply(bc.send(uuid));
            return obj.getJSONObject("dinfo").getString("msghead").isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onCallback(result, ipAddress);
    }
}

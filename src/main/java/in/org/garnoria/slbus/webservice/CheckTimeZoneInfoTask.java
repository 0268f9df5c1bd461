package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;

import org.json.JSONObject;

/**
 * Asks the device for its time zone, {"tinfo":{"tzone":"?"}}, answered in minutes east of UTC
 * as {"tinfo":{"tzone":330}}, and tells the callback whether it differs from the phone's. The
 * callback always gets a Boolean: FALSE when the device does not answer, so no prompt is shown.
 */
public class CheckTimeZoneInfoTask extends AsyncTask<Object, Object, Boolean> {
    private Activity activity;
    private String ipAddress;
    private String uuid;
    CallBack callback;

    public CheckTimeZoneInfoTask(Activity activity, String ipAddress, String uuid, CallBack cb) {
        this.activity = activity;
        this.ipAddress = ipAddress;
        this.uuid = uuid;
        this.callback = cb;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        try {
            String pkt = "{\"tinfo\":{\"tzone\":\"?\"}}";
            BusCom bc = new BusCom(pkt, BusCom.getUrl(ipAddress), uuid, activity);
            JSONObject obj = BusCom.deviceReply(bc.send(uuid));
            int deviceOffset = obj.getJSONObject("tinfo").getInt("tzone");
            return deviceOffset != SetTimeZoneInDeviceTask.getPhoneOffsetMinutes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isDifferent) {
        callback.onCallback(isDifferent, isDifferent ? "different" : "same");
    }
}

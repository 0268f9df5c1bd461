/*
 * Checks the clock of each device in a map and sets it to the phone's current UTC time when the
 * two differ by more than two minutes. doInBackground walks the map one device after another and
 * sends a time query to each device's command URL. It parses the reply as an EventTimeRs and sends
 * a set command if the clock has drifted. Devices that give no usable reply are skipped, and send
 * results are only printed, so nothing is reported back to the caller.
 */
package in.org.garnoria.slbus.webservice;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.EventTimeRs;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class SetRTCDeviceTimeTask extends AsyncTask<Object, Object, Object> {
    private FragmentActivity activity;
    /**
     * Each value is a device address, appended after the "http:/" prefix; the keys are used only
     * to look the values up.
     */
    private Map<String,String> deviceDetails;


    public SetRTCDeviceTimeTask(FragmentActivity activity, Map<String, String> deviceDetails) {
        this.activity = activity;
        this.deviceDetails = deviceDetails;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Object doInBackground(Object... objects) {


        Iterator<String> iterator = deviceDetails.keySet().iterator();

        while (iterator.hasNext()){
            String key = iterator.next();
            String deviceIP = deviceDetails.get(key);
            String url = "http:/"+deviceIP+"/slbus/cmd";

            // A "?" in the time field asks the device for its current time; the set command below
            // uses "set" instead.
            String command = "{\"tinfo\":{\"time\":\"?\"}}";
            BusCom instance = new BusCom(command, url, AppSettingsSmartLiving.getUuid(), activity);
            String response = instance.send(AppSettingsSmartLiving.getUuid());
            System.out.println("resopnse ::: "+response);
            // An empty reply or an empty JSON array means the device gave no time, so that device
            // is skipped.
            if (TextUtils.isEmpty(response) || response.equals("[]")) {
                continue;
            }else{
                EventTimeRs timeRs = null;
                try {
                    Gson gson = new Gson();
                    timeRs = gson.fromJson(response, EventTimeRs.class);
                } catch (Exception e) {
                    continue;
                }
                // A reply without tinfo or time is skipped rather than compared.
                if (timeRs == null || timeRs.getTinfo() == null || timeRs.getTinfo().getTime() == null) {
                    continue;
                }

                Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                utcTime.set(Calendar.YEAR, timeRs.getTinfo().getTime().getYy());
                // mm goes into Calendar.MONTH unchanged, and the set command sends Calendar.MONTH
                // back, so both directions use the zero-based month.
                utcTime.set(Calendar.MONTH, timeRs.getTinfo().getTime().getMm());
                utcTime.set(Calendar.DATE, timeRs.getTinfo().getTime().getDd());
                utcTime.set(Calendar.HOUR_OF_DAY, timeRs.getTinfo().getTime().getHr());
                utcTime.set(Calendar.MINUTE, timeRs.getTinfo().getTime().getMin());
                // Milliseconds are never set and keep the current value; the division by 1000
                // below drops them.
                utcTime.set(Calendar.SECOND, timeRs.getTinfo().getTime().getSec());


                Calendar utcTime_now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

                long secondsNow = utcTime_now.getTimeInMillis()/1000;
                long deviceSeconds = utcTime.getTimeInMillis()/1000 ;

                // For example, a device at 10:00:00 and a phone at 10:03:00 UTC differ by 180 s,
                // which is over the 120 s limit, so a set is sent; a 90 s gap is left alone.
                if(Math.abs(deviceSeconds - secondsNow) > 120){
                    //change time
                    Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    // Seconds are sent as 0, so the device is set to the start of the current
                    // minute.
                    String cmd = "{\"tinfo\":{\"time\":\"set\",\"hr\":"+utcCalendar.get(Calendar.HOUR_OF_DAY)+",\"min\":"+utcCalendar.get(Calendar.MINUTE)+",\"sec\":0,\"dd\":"+utcCalendar.get(Calendar.DATE)+",\"mm\":"+utcCalendar.get(Calendar.MONTH)+",\"yy\":"+utcCalendar.get(Calendar.YEAR)+"}}";

                    BusCom busCom = new BusCom(cmd, "http:/"+deviceDetails.get(key)+"/slbus/cmd", AppSettingsSmartLiving.getUuid(), activity);
                    String result = busCom.send(AppSettingsSmartLiving.getUuid());
                    System.out.println("result :::::::: "+result);
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {

    }
}

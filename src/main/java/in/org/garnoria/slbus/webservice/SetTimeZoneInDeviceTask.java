package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import in.org.garnoria.buscom.main.BusCom;

import java.util.Calendar;

/**
 * Writes the phone's time zone, in minutes east of UTC, to the device:
 * {"tinfo":{"tzone":"set","offset":330}}. Nothing is reported back.
 */
public class SetTimeZoneInDeviceTask extends AsyncTask<Object, Object, Object> {
    private Activity activity;
    private String ipAddress;
    private String uuid;

    public SetTimeZoneInDeviceTask(Activity activity, String ipAddress, String uuid) {
        this.activity = activity;
        this.ipAddress = ipAddress;
        this.uuid = uuid;
    }

    /**
     * The phone's offset from UTC now, daylight saving included, as DnssdDiscoveryListActivity
     * reckons it. For example, India gives 330.
     */
    static int getPhoneOffsetMinutes() {
        Calendar calendar = Calendar.getInstance();
        return (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        String cmd = "{\"tinfo\":{\"tzone\":\"set\",\"offset\":" + getPhoneOffsetMinutes() + "}}";
        BusCom busCom = new BusCom(cmd, BusCom.getUrl(ipAddress), uuid, activity);
        busCom.send(uuid);
        return null;
    }
}

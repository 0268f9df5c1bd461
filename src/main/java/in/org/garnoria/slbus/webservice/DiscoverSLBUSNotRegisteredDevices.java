/*
 * Works in three steps on a worker thread. First BusCom discovers the devices on the network. Then
 * each device is asked for its uuid over HTTP. Last, one batched cloud check is made for the uuids
 * that were returned. The message field carries a status from doInBackground to onPostExecute, so
 * the callback can tell three outcomes apart. An empty list with "no device on network" means
 * nothing was found. null with "cloud check failed" means the cloud step failed. Otherwise the
 * list comes with the cloud's own msg.
 */
package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.CommonDialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovers the controllers on the local network, asks each for its uuid, then keeps those the
 * cloud does not know. The callback gets that list, or null when the cloud check fails.
 */
public class DiscoverSLBUSNotRegisteredDevices extends AsyncTask<String, Object, ArrayList<DnssDataDetails>> {
    private ProgressDialog progressDialog = null;
    private Activity activity;
    CallBack callback;
    /**
     * Written on the worker thread and read in onPostExecute.
     */
    private String message = "";

    public DiscoverSLBUSNotRegisteredDevices(Activity activity, CallBack cb) {
        this.activity = activity;
        this.callback = cb;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = CommonDialogUtils.createProgressDialog(activity, "Discovering devices", "Please wait... \nDiscovering devices on network.", R.drawable.discovering_devices, null);
        super.onPreExecute();
    }

    /**
     * strings: the user name, then the uuid of the current controller, which the discovery
     * request carries.
     */
    @Override
    protected ArrayList<DnssDataDetails> doInBackground(String... strings) {
        List<DnssDataDetails> deviceList = null;
        List<String> uuidList = new ArrayList<>();
        try {
            // A failed discovery leaves deviceList null, which is handled the same way as finding
            // nothing.
            deviceList = new BusCom(activity, strings[1]).getDnssDeviceList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<DnssDataDetails> notRegistered = new ArrayList<>();
        if (deviceList == null || deviceList.isEmpty()) {
            message = "no device on network";
            // Returns an empty list rather than null, which keeps this case apart from a cloud
            // failure.
            return notRegistered;
        }
        for (DnssDataDetails device : deviceList) {
            try {
                String url = "http:/" + device.getIpAddress() + "/slbus/cmd";
                BusCom busComDevice = new BusCom("{\"dinfo\":{\"uuid\":\"?\"}}", url, strings[1], activity);
                // The reply is parsed as plain JSON with "dinfo" at its top level.
                JSONObject dinfo = new JSONObject(busComDevice.send(strings[1])).getJSONObject("dinfo");
                device.setUuid(dinfo.getString("uuid"));
                // Only devices that told their uuid are added, so the cloud is asked only about
                // those.
                uuidList.add(device.getUuid());
            } catch (Exception e) {
                // A device that does not tell its uuid can't be registered, so it is left out.
                e.printStackTrace();
            }
        }
        try {
            // When no device answered, [] is still sent.
            JSONObject reply = new JSONObject(BusCom.cloud(BusCom.CLOUD_CHECK_UUIDS, "uuids", new JSONArray(uuidList)));
            // optString gives "" when the reply has no msg.
            message = reply.optString("msg");
            JSONArray uuids = reply.getJSONObject("data").getJSONArray("uuids");
            for (int i = 0; i < uuids.length(); i++) {
                JSONObject entry = uuids.getJSONObject(i);
                for (DnssDataDetails device : deviceList) {
                    // Every entry is checked against every device. A device is kept when its uuid
                    // is a key with an empty value. For example, entries [{"A":""},{"B":"x"}] with
                    // devices A and B keep only A. A device with a null uuid is skipped, and
                    // contains() stops a device from being added twice.
                    if (device.getUuid() != null && entry.has(device.getUuid())
                            && entry.getString(device.getUuid()).length() == 0 && !notRegistered.contains(device)) {
                        notRegistered.add(device);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = "cloud check failed";
            // null tells the callback that the cloud step failed, not that every device is
            // registered.
            return null;
        }
        return notRegistered;
    }

    @Override
    protected void onPostExecute(ArrayList<DnssDataDetails> devices) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        callback.onCallback(devices, message);
    }
}

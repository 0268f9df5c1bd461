/*
 * Discovers bus devices on the local network and hands the result to the main screen. onCreate may
 * first ask for a model, then starts DeviceSearchTask. In the background, that task gets a device
 * list from BusCom and queries each device's info and clock over HTTP. Back on the UI thread it
 * stores the chosen device details in AppSettingsSmartLiving and opens MainActivity with the whole
 * list, or shows a not-found alert. The background loop and the UI step both write the same static
 * settings, so the values left behind come from whichever ran last. DeviceVersionInfoTask
 * separately reads diagnostics for the stored device address into the app-wide DeviceInfo.
 */
package in.org.garnoria.slbus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.buscom.model.InfosDetails;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.CommonDialogUtils;
import in.org.garnoria.slbus.core.AppInfo;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.DeviceInfo;
import in.org.garnoria.slbus.model.EventTimeRs;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONObject;

public class DnssdDiscoveryListActivity extends BaseActivity {
    public static final String TAG = "ListDevices";
    public ListView lv;
    /**
     * Activity-level list; DeviceSearchTask keeps its own list of a different type and never fills
     * this one.
     */
    public ArrayList<InfosDetails> deviceList;
    public int cancel = 0;
    /**
     * Keys read from the diagnostics JSON in DeviceVersionInfoTask; each is copied only when
     * present in the response.
     */
    private static final String TAG_DEVICE_INFO_NETWORK_SDK_VER = "sdk_ver";
    private static final String TAG_DEVICE_INFO_RECV = "recv";
    private static final String TAG_DEVICE_INFO_XMIT = "xmit";
    private static final String TAG_DEVICE_INFO_NETWORK_ERRORS = "network_errors";
    private static final String TAG_DEVICE_INFO_UAP_SSID = "uap_ssid";
    private static final String TAG_DEVICE_INFO_RSSI = "rssi";
    private static final String TAG_DEVICE_INFO_STA_CONN_STATE = "sta_conn_state";
    private static final String TAG_DEVICE_INFO_SSID = "ssid";
    private static final String TAG_DEVICE_INFO_HEAP_USAGE = "heap_usage";
    private static final String TAG_DEVICE_INFO_CPU_FREQ = "cpu_freq";
    private static final String TAG_DEVICE_INFO_ARCH = "arch";
    private static final String TAG_DEVICE_INFO_MODE = "mode";
    private static final String TAG_DEVICE_INFO_LINK_LOSS = "link_loss";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        TextView txt = findViewById(R.id.deviceListTitleTV);
        txt.setText("");
        initButtonClickListener();
        deviceList = new ArrayList<>();

        // Only under this package name is a model picked first; any other package starts discovery
        // straight away.
        if (getApplicationContext().getPackageName().equals("in.org.garnoria.onidaaircon")) {
            DialogUtils.singleChoice("Select model",
                    new CharSequence[]{"S183SMH-W", "S093SMH-W", "S122SMH-W", "S123SMH-W", "S125SMH-W", "S182SMH-W", "S185SMH-W", "None of the above"},
                    0, new DialogUtils.OnSingleItemSelected() {
                        @Override
                        public void selectionDone(String selectedItem, int position) {
                            // Index 7 is the last entry, "None of the above": it shows the
                            // supported-model message in the title view, and no search is started.
                            if (position == 7) {
                                TextView msgTv = findViewById(R.id.deviceListTitleTV);
                                msgTv.setTextColor(Color.WHITE);
                                msgTv.setText("Sorry we only supports below models \n\n\"S183SMH-W\",\"S093SMH-W\",\n\"S122SMH-W\",\"S123SMH-W\",\n\"S125SMH-W\",\"S182SMH-W\",\n\"S185SMH-W\".");
                            } else {
                                new DeviceSearchTask().execute();
                            }
                        }
                    }).show();
        } else {
            new DeviceSearchTask().execute();
        }

    }

    /**
     * Adds one clickable row per device to the table; the device object rides on the row's tag, so
     * the listener reads it back from the clicked view rather than from the captured parameter.
     */
    private void renderRow(TableLayout table, final InfosDetails device) {
        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row, null);
        ((TextView) row.findViewById(R.id.dnssName)).setText(device.getName());
        row.setTag(device);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfosDetails device = (InfosDetails) view.getTag();
                // Clicking copies the device's address, uuid, name, firmware and MAC into the
                // shared settings, finishes this screen and opens MainActivity from the activity
                // held by AppInfo.
                AppSettingsSmartLiving.setDeviceIpAddress(device.getIpAddress());
                AppSettingsSmartLiving.setUuid(device.getSrNo());
                finish();

                AppSettingsSmartLiving.setDname(device.getName());
                AppSettingsSmartLiving.setUuid(device.getSrNo());
                AppSettingsSmartLiving.setFwVar(device.getFwVer());
                AppSettingsSmartLiving.setMacAddress(device.getMacAddr());

                AppSettingsSmartLiving.setDeviceName(device.getServer());
                Intent intent = new Intent(AppInfo.getActivity(), MainActivity.class);

                AppInfo.getActivity().startActivity(intent);
            }
        });
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        // Margins of 2 pixels above and below separate consecutive rows.
        params.setMargins(0, 2, 0, 2);
        table.addView(row, params);
    }

    /**
     * Walks every network interface and returns the first non-loopback address found, in
     * enumeration order, which can be IPv4 or IPv6; returns null when none exists or the
     * interfaces can't be listed.
     */
    public InetAddress getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initButtonClickListener() {
        findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen is finished before settings open, so going back from settings does
                // not return here.
                finish();
                startActivity(new Intent(DnssdDiscoveryListActivity.this, SettingActivity.class));
            }
        });
    }

    private void displayAlertMsg() {
        // Skips the alert when the activity is already finishing, since a dialog can't be attached
        // to a closing window; the callback does nothing, so OK just closes it.
        if (isFinishing()) return;
        DialogUtils.showAlertDialog(this, "Device(s) not found", "Device(s) not found, please check you are connected to valid network.", "OK", R.drawable.device_not_found, new DialogActionCallBack() {
            @Override
            public void onDialogActionCallBack(Object resultObject, String message) {

            }
        });


    }


    /**
     * Builds, but does not show, a dialog on the given activity: OK opens SettingActivity with
     * CLEAR_TOP and closes the dialog, and Close only closes it; the caller must call show().
     */
    public static Dialog displayAlertDialog(final Activity activity) {
        final Dialog alertDialog = new Dialog(activity);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.temp_set_dialog);


        alertDialog.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent adminIntent = new Intent(activity, SettingActivity.class);
                adminIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(adminIntent);
                alertDialog.dismiss();
            }
        });
        alertDialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        return alertDialog;


    }

    /**
     * Runs discovery off the UI thread and decides on the UI thread where to go next;
     * onPreExecute, doInBackground and onPostExecute run in that order.
     */
    public class DeviceSearchTask extends AsyncTask<Object, Object, Object> {
        private ProgressDialog progressDialog = null;
        /**
         * Filled by doInBackground and read by onPostExecute; null means discovery threw before
         * assigning it or returned null, which onPostExecute treats like an empty list.
         */
        List<DnssDataDetails> deviceList;

        @Override
        protected void onPreExecute() {
            // The dialog's callback dismisses it, so the user can close the spinner while the
            // background work keeps running.
            progressDialog = CommonDialogUtils.createProgressDialog(DnssdDiscoveryListActivity.this, "Discovering devices", "Please wait... \nDiscovering devices on network.", R.drawable.discovering_devices, new CallBack() {
                @Override
                public void onCallback(Object resultObject, String message) {
                    progressDialog.dismiss();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {

            try {
                // Any exception thrown outside the inner try ends the whole background step;
                // per-device dinfo parsing errors are caught separately below, so one bad reply
                // doesn't stop the others.
                BusCom busCom = new BusCom(DnssdDiscoveryListActivity.this, AppSettingsSmartLiving.getUuid());

                deviceList = busCom.getDnssDeviceList();

                if (deviceList != null && deviceList.size() > 0) {
                    for (DnssDataDetails device : deviceList) {

                        //get details like Site Name etc...
                        String rquest = "{\"dinfo\":{\"sname\":\"?\", \"fwver\":\"?\", \"uuid\":\"?\",\"dtype\":\"?\",\"sitename\":\"?\",\"msghead\":\"?\",\"msgtext\":\"?\",\"msgurl\":\"?\",\"geotag\":\"?\"}}";

                        String url = "http:/" + device.getIpAddress() + "/slbus/cmd";
                        BusCom busComDevice = new BusCom(rquest, url, AppSettingsSmartLiving.getUuid(), DnssdDiscoveryListActivity.this);

                        String resopnse = busComDevice.send(AppSettingsSmartLiving.getUuid());
                        try {
                            JSONObject jsonObject = new JSONObject(resopnse);
                            System.out.println("Response :::: " + resopnse);
                            JSONObject dinfo = jsonObject.getJSONObject("dinfo");
                            if (dinfo.has("sname")) {
                                String sname = dinfo.getString("sname");
                                device.setSname(sname);
                            }
                            if (dinfo.has("uuid")) {
                                String uuid = dinfo.getString("uuid");
                                // Only a 28-character uuid is accepted. Its last 12 characters are
                                // split into pairs joined by colons, e.g. "a1b2c3d4e5f6" becomes
                                // "a1:b2:c3:d4:e5:f6"; any other length leaves uuid and MAC
                                // untouched.
                                if (uuid.length() == 28) {
                                    String ruuid = uuid.substring(0, 16);
                                    // last 12 hex digits of the uuid are the MAC address
                                    String macPart = uuid.substring(16, 28);
                                    String macAdress = "";
                                    for (int i = 0; i < macPart.length(); i++) {
                                        if (i > 0 && i < macPart.length() && i % 2 == 0) {
                                            macAdress += ":";
                                        }
                                        macAdress = macAdress + macPart.charAt(i);
                                    }

                                    // These global settings are overwritten per device, so after
                                    // the loop they hold the last device with a 28-character uuid;
                                    // onPostExecute then overwrites them again from the first
                                    // device.
                                    AppSettingsSmartLiving.setMacAddress(macAdress);
                                    AppSettingsSmartLiving.setUuid(uuid);
                                    device.setUuid(uuid);
                                }
                            }
                            if (dinfo.has("fwver")) {
                                String fwVer = dinfo.getString("fwver");
                                AppSettingsSmartLiving.setFwVar(fwVer);
                                device.setFwVar(dinfo.getString("fwver"));
                            }

                            if (dinfo.has("dtype")) {
                                device.setDtype(dinfo.getString("dtype"));
                            }
                            if (dinfo.has("sitename")) {
                                String sitename = dinfo.getString("sitename");
                                device.setSitename(sitename);
                            }
                            if (dinfo.has("msghead")) {
                                String msghead = dinfo.getString("msghead");
                                device.setMsghead(msghead);
                            }
                            if (dinfo.has("msgtext")) {
                                String msgtext = dinfo.getString("msgtext");
                                device.setMsgtext(msgtext);
                            }
                            if (dinfo.has("msgurl")) {
                                String msgurl = dinfo.getString("msgurl");
                                device.setMsgurl(msgurl);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // Set the device clock from the phone when the device's year is behind
                    for (DnssDataDetails device : deviceList) {
                        String url = "http:/" + device.getIpAddress() + "/slbus/cmd";
                        String request = "{\"tinfo\":{\"time\":\"?\"}}";
                        BusCom busComGetTime = new BusCom(request, url, AppSettingsSmartLiving.getUuid(), DnssdDiscoveryListActivity.this);
                        String resopnse = busComGetTime.send(AppSettingsSmartLiving.getUuid());
                        System.out.println("resopnse ::: " + resopnse);
                        Gson gson = new Gson();
                        // A reply lacking tinfo.time, or one Gson maps to null, skips this device;
                        // malformed JSON makes Gson throw instead, which ends the whole background
                        // step through the outer catch.
                        EventTimeRs eventTimeRs = gson.fromJson(resopnse, EventTimeRs.class);
                        if (eventTimeRs == null || eventTimeRs.getTinfo() == null || eventTimeRs.getTinfo().getTime() == null) continue;
                        Calendar c = Calendar.getInstance();
                        int offset = c.get(Calendar.ZONE_OFFSET) +
                                c.get(Calendar.DST_OFFSET);
                        Log.d("timesync", "offsets " + c.get(Calendar.ZONE_OFFSET) + " dst " + c.get(Calendar.DST_OFFSET) + " f" + offset);
                        // Subtracting the zone and daylight offsets shifts the instant so the
                        // calendar fields read UTC wall time: at +05:30 with no DST, 10:00 local
                        // becomes 04:30.
                        Long offsetInMillis = c.getTimeInMillis() - offset;
                        c.setTime(new Date(offsetInMillis));
                        // The clock is set only when the phone's year is later than the device's
                        // year; a device behind by hours or days within the same year is left
                        // alone.
                        if (c.get(Calendar.YEAR) > eventTimeRs.getTinfo().getTime().getYy()) {
                            // hr, min, dd and yy come from the shifted calendar and sec is fixed
                            // at 0; mm is Calendar's zero-based month, so March is sent as 2.
                            String tinfoString = "{\"tinfo\":{\"time\":\"set\",\"hr\":" + c.get(Calendar.HOUR_OF_DAY) + ",\"min\":" + c.get(Calendar.MINUTE) + ",\"sec\":0,\"dd\":" + c.get(Calendar.DAY_OF_MONTH) + ",\"mm\":" + (c.get(Calendar.MONTH)) + ",\"yy\":" + c.get(Calendar.YEAR) + "}}";
                            BusCom busComSetTime = new BusCom(tinfoString, "http:/" + device.getIpAddress() + "/slbus/cmd", AppSettingsSmartLiving.getUuid(), DnssdDiscoveryListActivity.this);
                            String result = busComSetTime.send(AppSettingsSmartLiving.getUuid());
                            System.out.println("result :::::::: " + result);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismiss is guarded and wrapped because the user may already have closed the dialog
            // or the window may be gone.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            if (deviceList != null) {
                if (deviceList.size() <= 0) {

                    displayAlertMsg();

                } else {
                    // The first device becomes the current one; its MAC and name are read through
                    // getRmacid and getDname, which the dinfo loop above does not set.
                    AppSettingsSmartLiving.setDeviceIpAddress(deviceList.get(0).getIpAddress());
                    AppSettingsSmartLiving.setMacAddress(deviceList.get(0).getRmacid());
                    AppSettingsSmartLiving.setDname(deviceList.get(0).getDname());
                    AppSettingsSmartLiving.setUuid(deviceList.get(0).getUuid());
                    String selectedSname = "undefined";
                    Integer currentMin = 255;
                    for (DnssDataDetails dnssData : deviceList) {
                        if (dnssData.getSname() != null && !dnssData.getSname().trim().equals("")) {
                            // Parses the text after the last dot, so a non-numeric tail throws
                            // NumberFormatException here on the UI thread.
                            Integer ipAddres = Integer.parseInt(dnssData.getIpAddress().substring(dnssData.getIpAddress().lastIndexOf(".") + 1));
                            if (ipAddres < currentMin) {
                                currentMin = ipAddres;
                                selectedSname = dnssData.getSname();
                            }
                        }
                    }
                    AppSettingsSmartLiving.setSname(selectedSname);
                    AppSettingsSmartLiving.setFwVar(deviceList.get(0).getFwVar());
                    AppSettingsSmartLiving.setDtype(deviceList.get(0).getDtype());
                    AppSettingsSmartLiving.setDeviceName(deviceList.get(0).getDname());
                    Intent adminIntent = new Intent(AppInfo.getActivity(), MainActivity.class);
                    adminIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The whole list, carrying the dinfo fields set in the background, is passed
                    // to MainActivity under this key.
                    adminIntent.putExtra("DNSS_DADA_DETAILS", (Serializable) deviceList);
                    AppInfo.getActivity().startActivity(adminIntent);
                    finish();

                }
            } else {
                displayAlertMsg();
            }
        }

    }

    /**
     * Fetches /sys/diag/info from the stored device address and, when a JSON object comes back,
     * builds a DeviceInfo from whichever keys are present and stores it app-wide; the constructor
     * flag decides whether a progress dialog shows meanwhile.
     */
    public class DeviceVersionInfoTask extends AsyncTask<Object, Object, Object> {
        private ProgressDialog progressDialog = null;
        private boolean isShowProgressDialog;

        public DeviceVersionInfoTask(boolean isShowProgressDialog) {
            this.isShowProgressDialog = isShowProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            if (isShowProgressDialog)
                progressDialog = in.org.garnoria.buscom.common.CommonDialogUtils.createProgressDialog(DnssdDiscoveryListActivity.this);
            super.onPreExecute();
        }


        @Override
        protected Object doInBackground(Object... params) {
            String query = "";

            try {
                BusCom busComGetInfo = new BusCom(DnssdDiscoveryListActivity.this, AppSettingsSmartLiving.getUuid());
                // The address comes from settings, so this task depends on discovery or a row
                // click having stored one first.
                query = "http:/" + AppSettingsSmartLiving.getDeviceIpAddress() + "/sys/diag/info";
                JSONObject resopnse = busComGetInfo.getJSONFromUrl(query, AppInfo.getActivity());
                DeviceInfo deviceInfo = new DeviceInfo();
                if (resopnse != null) {
                    if (resopnse.has(TAG_DEVICE_INFO_XMIT))
                        deviceInfo.setXmit(resopnse.getString(TAG_DEVICE_INFO_XMIT));
                    if (resopnse.has(TAG_DEVICE_INFO_RECV))
                        deviceInfo.setRecv(resopnse.getString(TAG_DEVICE_INFO_RECV));
                    if (resopnse.has(TAG_DEVICE_INFO_NETWORK_SDK_VER))
                        deviceInfo.setRecv(resopnse.getString(TAG_DEVICE_INFO_NETWORK_SDK_VER));
                    if (resopnse.has(TAG_DEVICE_INFO_NETWORK_ERRORS))
                        deviceInfo.setNetwork_errors(resopnse.getString(TAG_DEVICE_INFO_NETWORK_ERRORS));
                    if (resopnse.has(TAG_DEVICE_INFO_UAP_SSID))
                        deviceInfo.setUap_ssid(resopnse.getString(TAG_DEVICE_INFO_UAP_SSID));
                    if (resopnse.has(TAG_DEVICE_INFO_RSSI))
                        deviceInfo.setRssi(resopnse.getString(TAG_DEVICE_INFO_RSSI));
                    if (resopnse.has(TAG_DEVICE_INFO_STA_CONN_STATE))
                        deviceInfo.setSta_conn_state(resopnse.getString(TAG_DEVICE_INFO_STA_CONN_STATE));
                    if (resopnse.has(TAG_DEVICE_INFO_SSID))
                        deviceInfo.setSsid(resopnse.getString(TAG_DEVICE_INFO_SSID));
                    if (resopnse.has(TAG_DEVICE_INFO_HEAP_USAGE))
                        deviceInfo.setHeap_usage(resopnse.getString(TAG_DEVICE_INFO_HEAP_USAGE));
                    if (resopnse.has(TAG_DEVICE_INFO_CPU_FREQ))
                        deviceInfo.setCpu_freq(resopnse.getString(TAG_DEVICE_INFO_CPU_FREQ));
                    if (resopnse.has(TAG_DEVICE_INFO_ARCH))
                        deviceInfo.setArch(resopnse.getString(TAG_DEVICE_INFO_ARCH));
                    if (resopnse.has(TAG_DEVICE_INFO_MODE))
                        deviceInfo.setMode(resopnse.getString(TAG_DEVICE_INFO_MODE));
                    if (resopnse.has(TAG_DEVICE_INFO_LINK_LOSS))
                        deviceInfo.setLink_loss(resopnse.getString(TAG_DEVICE_INFO_LINK_LOSS));
                    // Only a non-null response replaces the app-wide DeviceInfo; a null response
                    // or an exception keeps whatever was stored before.
                    AppInfo.getApp().setDeviceInfo(deviceInfo);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // progressDialog stays null when the task was built with false, so this check also
            // covers the no-dialog case.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

    }
}

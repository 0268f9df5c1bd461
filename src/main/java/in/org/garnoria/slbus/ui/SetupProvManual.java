/*
 * Scans for Wi-Fi once location permission is granted, and a receiver lists the SSIDs that start
 * with SL-W. The provision button reads the checked SSID and the typed home network, then asks the
 * phone to join that SSID. When the network is available, the process is bound to it while
 * sendCredentials posts the home network as JSON to the gateway. Afterwards the binding is
 * released, the callback is unregistered and the outcome is shown on the UI thread.
 */
package in.org.garnoria.slbus.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.HelperFunctions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual provisioning of a new controller: the user picks the controller's own Wi-Fi (SSID starting
 * with "SL-W"), the phone joins it, and the home network's name and password are sent to the
 * controller, which is the gateway of that Wi-Fi.
 */
public class SetupProvManual extends BaseActivity {
    /**
     * Matched in onRequestPermissionsResult. Scan results need the location permission.
     */
    private static final int LOCATION_REQUEST_CODE = 100;
    private WifiManager mWifiManager;
    /**
     * A single instance for the activity's lifetime, so onDestroy unregisters the same object that
     * onCreate registered.
     */
    private final WifiReceiver mWifiReceiver = new WifiReceiver();
    /**
     * Backs the adapter. The receiver changes it in place, and provision() indexes it with the
     * checked position.
     */
    private final ArrayList<String> deviceSsids = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_prov_manual);

        findViewById(R.id.settingBtn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.appTitle)).setText("Provisioning");
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());

        deviceList = findViewById(R.id.provDeviceList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, deviceSsids);
        deviceList.setAdapter(adapter);
        findViewById(R.id.provisionBtn).setOnClickListener(v -> provision());

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Without the permission, no scan starts here. onRequestPermissionsResult starts one once
        // the user grants it.
        if (ApiCompatHelper.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mWifiManager.startScan();
        } else {
            ApiCompatHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mWifiReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty if the request is interrupted, hence the length check before
        // index 0.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mWifiManager.startScan();
        }
    }

    private void provision() {
        // INVALID_POSITION means no row is checked. The home password is not checked and may be
        // empty.
        int position = deviceList.getCheckedItemPosition();
        String homeSsid = ((EditText) findViewById(R.id.homeSsidEd)).getText().toString();
        String homePassword = ((EditText) findViewById(R.id.homePassEd)).getText().toString();
        if (position == ListView.INVALID_POSITION) {
            Toast.makeText(this, "Please select the device", Toast.LENGTH_SHORT).show();
            return;
        } else if (homeSsid.length() == 0) {
            Toast.makeText(this, "Please enter your WiFi name", Toast.LENGTH_SHORT).show();
            return;
        }
        String deviceSsid = deviceSsids.get(position);

        // Joins the device's open Wi-Fi: through a network specifier from API 29, else by adding
        // and enabling the network. The callback fires once the phone is on it.
        NetworkRequest.Builder request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (HelperFunctions.isAtLeast29()) {
            request.setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(deviceSsid).build());
        } else {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects the SSID in double quotes, so SL-W1 becomes "SL-W1".
            // KeyMgmt.NONE marks the network as open.
            config.SSID = "\"" + deviceSsid + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // addNetwork returns the new network id, and enableNetwork with true also disconnects
            // from the other configured networks.
            mWifiManager.enableNetwork(mWifiManager.addNetwork(config), true);
        }
        ((TextView) findViewById(R.id.provStatusTv)).setText("Connecting to " + deviceSsid + "...");
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With NET_CAPABILITY_INTERNET removed, a Wi-Fi with no internet access can satisfy this
        // request. The request stays open until the callback is unregistered.
        connectivityManager.requestNetwork(request.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binding routes this process's sockets over the device's Wi-Fi, so
                // sendCredentials reaches its gateway even though that network has no internet.
                connectivityManager.bindProcessToNetwork(network);
                boolean done = sendCredentials(connectivityManager.getLinkProperties(network), homeSsid, homePassword);
                // Unbinding after one attempt puts traffic back on the default network, and
                // unregistering stops later callbacks.
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(this);
                // The network callback does not run on the UI thread, so the dialog is posted
                // there.
                runOnUiThread(() -> DialogUtils.showAlertDialog(SetupProvManual.this, "Provision",
                        done ? "Device provisioned, it now joins " + homeSsid : "Provisioning failed, please try again",
                        "OK", done ? R.drawable.information_icon : R.drawable.default_error, null));
            }
        });
    }

    /**
     * Sends the home network to the controller at the gateway of the device's Wi-Fi; true when the
     * controller echoes the network name back.
     */
    private boolean sendCredentials(LinkProperties linkProperties, String homeSsid, String homePassword) {
        String ip = null;
        if (linkProperties != null) {
            // When several default routes have a gateway, the last one in the list wins.
            for (RouteInfo route : linkProperties.getRoutes()) {
                if (route.isDefaultRoute() && route.getGateway() != null) {
                    ip = route.getGateway().toString();
                }
            }
        }
        if (ip == null) {
            // Without a gateway the controller's address is unknown, so nothing is sent.
            return false;
        }
        try {
            JSONObject wifi = new JSONObject().put("ssid", homeSsid).put("password", homePassword);
            String request = new JSONObject().put("dinfo", wifi).toString();
            String reply = new BusCom(request, "http:/" + ip + "/slbus/cmd", null, this).send(null);
            // A reply that lacks dinfo or ssid throws JSONException and counts as a failure, as
            // does a different ssid.
            return reply != null && homeSsid.equals(new JSONObject(reply).getJSONObject("dinfo").getString("ssid"));
        } catch (JSONException e) {
            return false;
        }
    }

    class WifiReceiver extends BroadcastReceiver {

        // Lists the visible controller Wi-Fis, each once.
        @Override
        public void onReceive(Context c, Intent intent) {
            // Clearing first drops the SSIDs that are missing from the newest scan.
            deviceSsids.clear();
            for (ScanResult result : mWifiManager.getScanResults()) {
                // One controller seen through several access points gives several scan results
                // with the same SSID.
                if (result.SSID.startsWith("SL-W") && !deviceSsids.contains(result.SSID)) {
                    deviceSsids.add(result.SSID);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}

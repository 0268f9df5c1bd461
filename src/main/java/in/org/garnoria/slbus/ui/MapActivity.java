/*
 * Shows a device's stored location on a Google map and, in builds whose package name contains
 * "configurator", lets the user capture the phone's current position and write it to the device at
 * the IP passed in. The location string travels as "lat:lng": it comes in as an intent extra,
 * onMapReady splits it to place a marker, and the update button replaces it with a fresh fix
 * before sending it. A Wi-Fi broadcast receiver is registered in onCreate and on every resume and
 * removed on pause; on each scan or RSSI event it records the signal level of networks whose SSID
 * starts with "SL-W". Location permission is requested on resume because scan results depend on
 * it.
 */
package in.org.garnoria.slbus.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garnoria.apps.core.Idm;
import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.webservice.LocationControl;
import in.org.garnoria.slbus.webservice.LocationHelper;
import in.org.garnoria.slbus.webservice.setGeoLocationIntoDeviceTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends Activity implements OnMapReadyCallback {
    private MapFragment mapFragment;
    /**
     * Held as "latitude:longitude"; an empty string means no location, and onMapReady then places
     * no marker.
     */
    public String geoTag = "";
    /**
     * Target of the location update; it stays null when the intent lacks "DEVICE_IP".
     */
    private String ipAddress;
    /**
     * An instance field that is not saved, so a recreated activity asks again.
     */
    private boolean locationAsked;
    /**
     * Compared in onRequestPermissionsResult to recognise the answer to this screen's request.
     */
    private static int LOCATION_REQUEST_CODE = 100;
    /**
     * Holds a bucket from 0 to 4 given by calculateSignalLevel with five levels.
     */
    private int mWifiLevel = 0;
    private String ssid ="";
    WifiManager mWifiManager;
    WifiReceiver mWifiReceiver;  // receives scan result updates
    List<ScanResult> wifiList;  // contains scan results

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map);

        Idm.setActivity(this,true);

        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiReceiver = new WifiReceiver();
        IntentFilter i = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        i.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Registered before startScan so that the broadcast for this scan's results is caught.
        registerReceiver(mWifiReceiver,i);
        mWifiManager.startScan();

        // The same layout serves all builds; only a configurator package may change a device's
        // location.
        if(getApplicationContext().getPackageName().contains("configurator"))
            findViewById(R.id.updateLocationBtn).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.updateLocationBtn).setVisibility(View.GONE);

        if(getIntent().hasExtra("GEO_TAG"))
        {
            geoTag = getIntent().getStringExtra("GEO_TAG");
        }

        if(getIntent().hasExtra("DEVICE_IP"))
        {
            ipAddress = getIntent().getStringExtra("DEVICE_IP");
        }

        findViewById(R.id.updateLocationBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(LocationHelper.isLocationEnable(MapActivity.this)) {
                    DialogUtils.showAlertDialog(MapActivity.this, "Location",
                            "Please stay as close as possible to device.", "OK", R.drawable.information_icon,
                            new DialogActionCallBack() {
                                @Override
                                public void onDialogActionCallBack(Object data, String message) {
                                    // The location fetch runs only when the dialog callback
                                    // reports a null message; any other value leaves geoTag
                                    // unchanged.
                                    if( message == null) {
                                        LocationControl locationControl = new LocationControl(MapActivity.this, new CallBack() {
                                            @Override
                                            public void onCallback(Object data, String message) {
                                                if(data != null) {
                                                    final Location currentLocation = (Location) data;
                                                    if(currentLocation != null) {
                                                        // Overwrites the field before sending, e.g. latitude
                                                        // 12.5 and longitude 77.6 give "12.5:77.6".
                                                        geoTag = currentLocation.getLatitude() + ":" + currentLocation.getLongitude();
                                                        new setGeoLocationIntoDeviceTask(new CallBack() {
                                                            @Override
                                                            public void onCallback(Object data, String message) {
                                                                // This local shadows the field and holds only what
                                                                // the device echoes back, so success is judged by
                                                                // the response and not by what was sent.
                                                                String geoTag = "";
                                                                try {
                                                                    JSONObject responseData = (JSONObject) data;
                                                                    // Reads dinfo.geotag from the reply; a missing key
                                                                    // or a JSON error leaves the string empty, which
                                                                    // selects the failure message.
                                                                    if(responseData.has("dinfo")) {
                                                                        JSONObject jsonObject = responseData.getJSONObject("dinfo");

                                                                        if(jsonObject != null && jsonObject.has("geotag"))
                                                                        {
                                                                            geoTag = jsonObject.getString("geotag");
                                                                        }
                                                                    }
                                                                } catch (JSONException e) {

                                                                    e.printStackTrace();
                                                                }

                                                                String dMessage = "";
                                                                if ( geoTag.length() > 0) {
                                                                    dMessage = "Location set successfully";
                                                                } else {
                                                                    dMessage = "Location not set, please try again";
                                                                }

                                                                DialogUtils.showAlertDialog(MapActivity.this, "Alert",
                                                                        dMessage, "OK", R.drawable.information_icon_2, null).show();
                                                            }
                                                        },true,MapActivity.this,ipAddress,geoTag).execute();

                                                    }
                                                } else {
                                                    DialogUtils.showAlertDialog(MapActivity.this, "Alert",
                                                            "Location not found, please try again", "OK", R.drawable.information_icon_2, null).show();
                                                }
                                            }
                                        });
                                        locationControl.execute();
                                    }
                                }
                            });
                } else {
                    DialogUtils.showAlertDialog(MapActivity.this, "Alert",
                    "Please enable gps from setting", "OK", R.drawable.information_icon_2, null).show();
                }
            }
        });
        findViewById(R.id.settingBtn).setVisibility(View.GONE);

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapActivity.this.finish();
            }
        });

        // A failure while setting up the map is only logged, so the rest of the screen stays
        // usable.
        try {
            initilizeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initilizeMap() {
        // The null guard makes getMapAsync run once, although onResume calls this method every
        // time.
        if (mapFragment == null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }
    @Override
    public void onMapReady(GoogleMap map) {

        // Used only when a tag is present; with no tag the camera stays where the map starts.
        double lat = 0.0;
        double lng = 0.0;

        // Example: "12.5:77.6" splits into "12.5" and "77.6"; an empty tag splits into a single
        // empty part and the block is skipped.
        String[] geotagArr = geoTag.split(":");
        if(geotagArr[0].length() > 0)
        {
            lat = Double.parseDouble(geotagArr[0]);
            lng = Double.parseDouble(geotagArr[1]);

            // create marker
            MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lng));

            // Changing marker icon
            marker.icon(BitmapDescriptorFactory.defaultMarker());

            // adding marker
            map.addMarker(marker);

            // Zoom 17 shows the street around the device.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));

        }

        if (mapFragment == null) {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initilizeMap();

        // Asked once for this screen: the dialog's closing resumes it, so asking on every resume
        // while denied would ask again at once. Wi-Fi scan results depend on location permission.
        if(!locationAsked && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_DENIED){
            locationAsked = true;
            ApiCompatHelper.requestPermissions( this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }
        // Registers again on every resume, because onPause unregisters the receiver each time.
        if(!mWifiReceiver.isOrderedBroadcast()) {
            IntentFilter i = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            i.addAction(WifiManager.RSSI_CHANGED_ACTION);
            registerReceiver(mWifiReceiver, i);
        }

    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume so the receiver is not kept while the screen is
        // hidden.
        unregisterReceiver(mWifiReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        // Checks only the first result, which is the single location permission requested on
        // resume.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
            if(!mWifiReceiver.isOrderedBroadcast()) {
                IntentFilter i = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                i.addAction(WifiManager.RSSI_CHANGED_ACTION);
                registerReceiver(mWifiReceiver, i);
            }
        }


    }

    class WifiReceiver extends BroadcastReceiver {

        // Called when scan results are available or the RSSI changes
        @Override
        public void onReceive(Context c, Intent intent) {

            // Scan results are read only while Wi-Fi is enabled; otherwise the last level is kept.
            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                wifiList = mWifiManager.getScanResults();

                for (ScanResult result : wifiList) {
                    // Maps the RSSI in dBm to a level from 0 to 4.
                    int level = WifiManager.calculateSignalLevel(result.level, 5);
                    String ssid = result.SSID;
                    String capabilities = result.capabilities;
                    // When several networks start with "SL-W", the last one in the result list
                    // sets the level.
                    if(ssid.startsWith("SL-W")) {
                        mWifiLevel = level;
                    }
                }
            }
        }
    }
}

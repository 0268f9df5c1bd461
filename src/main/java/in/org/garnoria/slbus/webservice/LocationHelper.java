/*
 * Gets one location fix for a caller-supplied LocationResult from the GPS and network providers.
 * getLocation, on the UI thread, reads which providers are enabled and, with fine-location
 * permission, registers a listener on each. Whichever listener fires first hands its Location to
 * the result and unregisters both listeners. GetLastLocation stops those listeners and falls back
 * to the newest cached fix. It reuses the manager and provider flags that getLocation set, so it
 * must run after getLocation.
 */
package in.org.garnoria.slbus.webservice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class LocationHelper {
    LocationManager locationManager;
    /** flag for GPS status */
    boolean gpsEnabled = false;

    /** flag for network status */
    boolean networkEnabled = false;
    /**
     * Registration is posted to the UI thread and the method returns true at once, even when no
     * provider is enabled or permission is missing; in those cases no listener is registered and
     * this method never calls the result.
     */
    public boolean getLocation(final Activity context, LocationResult result) {
        this.locationResult = result;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The manager is created on first use and kept; GetLastLocation relies on it being
                // set here.
                if(locationManager==null)
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // If a provider check throws, the flag keeps its previous value, which starts as
                // false.
                try{ gpsEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}

                try{ networkEnabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

                //don't start listeners if no provider is enabled
                if(!gpsEnabled && !networkEnabled)
                    return;


                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Minimum time and distance of 0 ask for every update; the listener removes
                    // itself after the first one.
                    if(gpsEnabled)
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                    if(networkEnabled)
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                }
            }
        });
        return true;
    }
    /**
     * Delivers the first GPS fix, then unregisters both listeners to end the request.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationResult.gotLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Mirror of the GPS listener: delivers the first network fix, then unregisters both listeners.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationResult.gotLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Set by getLocation and used by both listeners and by GetLastLocation, so it must be assigned
     * before any of them run.
     */
    private LocationResult locationResult;
    /**
     * The provider flags come from the last getLocation run, so a provider enabled since then is
     * not read here.
     */
    public void GetLastLocation(Context context){
        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if(gpsEnabled)
                    gps_loc= locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if(networkEnabled)
                    net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }



        //if there are both values use the latest one
        if(gps_loc!=null && net_loc!=null){
            // A strictly newer GPS fix wins, and equal times pick the network fix. For example,
            // GPS at 5000 ms and network at 3000 ms picks GPS, while 4000 and 4000 picks network.
            if(gps_loc.getTime()>net_loc.getTime())
                locationResult.gotLocation(gps_loc);
            else
                locationResult.gotLocation(net_loc);
            return;
        }

        if(gps_loc!=null)
            locationResult.gotLocation(gps_loc);
        else if(net_loc!=null)
            locationResult.gotLocation(net_loc);
        else{

            // Without permission, an enabled provider or a cached fix, the result receives null,
            // so callers must handle it.
            locationResult.gotLocation(null);
        }
    }
    /**
     * Only the GPS provider is checked; any exception, such as a missing location service, gives
     * false.
     */
    public static boolean  isLocationEnable(Context context) {
        boolean enabled = false;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        return enabled;
    }

    /**
     * Callers subclass this to receive the fix; the Location can be null when it comes from
     * GetLastLocation.
     */
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}

package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.garnoria.apps.core.AppSettings;
import com.google.gson.Gson;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.AccessTokenRS;
import in.org.garnoria.stubs.CloudServer;
import in.org.garnoria.stubs.SLBusController;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The map shows the device's geotag, stored or read from the device; the Google Maps stand-in shows markers and camera as text. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Each call sets up a new MapActivity and idles the main looper, so work posted during setup
     * runs before the fragment's view, a TextView here, is read.
     */
    private static String mapShown(Intent intent) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) map.getFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
    }

    @Test
    public void storedGeoTagGetsAMarkerAtZoom17AndNoneGetsNoMarker() {
        // Tags are "latitude:longitude"; the marker prints the same pair comma-separated, e.g.
        // "12.5:77.25" gives 12.5,77.25.
        Intent settings = new Intent().putExtra("GEO_TAG", "12.5:77.25");
        AppSettingsSmartLiving.setFirebaseUserId("installation-1"); // as after an earlier start: Firebase's server is out of reach
        ActivityController<SettingActivity> settingScreen = Robolectric.buildActivity(SettingActivity.class, settings).setup();
        SettingActivity setting = settingScreen.get();
        // The location button stays disabled until cloud login is set, and the change only shows
        // after the screen resumes.
        assertFalse(setting.findViewById(R.id.updateDeviceLocationBtn).isEnabled());
        AppSettingsSmartLiving.setCloudLogin(true); // logged in on another screen, then back here
        settingScreen.pause().resume();
        assertTrue(setting.findViewById(R.id.updateDeviceLocationBtn).isEnabled());
        setting.findViewById(R.id.updateDeviceLocationBtn).performClick();
        // This intent is reused below; putExtra at the next assertion overwrites its GEO_TAG in
        // place, so later maps built from it get an empty tag.
        Intent intent = shadowOf(setting).getNextStartedActivity();

        assertEquals("Marker 12.5,77.25 (default icon)\nCamera 12.5,77.25 zoom 17.0", mapShown(intent));
        // An empty tag gives no marker and leaves the camera at its default.
        assertEquals("Camera default", mapShown(intent.putExtra("GEO_TAG", "")));

        // location asked once: the permission dialog's closing, denied, resumes the map
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        // assertSame compares references: if resuming had asked again, a new request object would
        // be recorded.
        Object asked = shadowOf(map.get()).getLastRequestedPermission();
        map.pause().resume();
        assertSame(asked, shadowOf(map.get()).getLastRequestedPermission());
    }

    @Test
    public void locationButtonReadsTheGeoTagFromTheDeviceThroughTheCloud() throws Exception {
        // The cloud starts first because the controller needs its status port; start() returns the
        // HTTP port the app is pointed at.
        CloudServer cloud = new CloudServer("tcp://127.0.0.1:1");
        AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:" + cloud.start());
        SLBusController controller = new SLBusController(0, cloud.getStatusPort());
        controller.start();
        try {
            cloud.addAccount("owner@home.test", "secret");
            // connectController's result identifies the controller to assign, linking it to the
            // account that the token below logs into.
            cloud.assign(cloud.connectController("http://127.0.0.1:" + controller.getPort() + "/slbus/cmd"), "owner@home.test");
            AccessTokenRS token = new Gson().fromJson(BusCom.getAccessTokenInfo("owner@home.test", "secret"), AccessTokenRS.class);
            AppSettingsSmartLiving.setAccessTokenData(token.getAccess_token());
            AppSettingsSmartLiving.setAccessTokenType(token.getTokenType());
            AppSettingsSmartLiving.setCloudLogin(true);
            AppSettingsSmartLiving.setUuid(SLBusController.UUID);
            AppSettingsSmartLiving.setDeviceIpAddress("/127.0.0.1:" + controller.getPort());
            AppSettingsSmartLiving.setFirebaseUserId("installation-1"); // as after an earlier start: Firebase's server is out of reach
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

            setting.findViewById(R.id.updateDeviceLocationBtn).performClick();
            // The controller has no geotag yet, so the first press ends in this dialog instead of
            // opening the map.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg) != null && "Location not configured"
                    .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg)).getText().toString()));
            controller.dinfo.addProperty("geotag", "12.5:77.25");
            setting.findViewById(R.id.updateDeviceLocationBtn).performClick();
            // peek waits without consuming the intent, which the next line then takes.
            waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
            Intent mapIntent = shadowOf(setting).getNextStartedActivity();
            assertEquals("Marker 12.5,77.25 (default icon)\nCamera 12.5,77.25 zoom 17.0", mapShown(mapIntent));

            // the capture button, which configurator builds show, writes the phone's fix to the device
            Application app = RuntimeEnvironment.getApplication();
            // Permission and an enabled GPS provider are both set before the capture, so the
            // screen can request GPS updates.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
            map.findViewById(R.id.updateLocationBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
            // The fix is only simulated once a GPS request is registered; sent earlier, no
            // listener would receive it.
            waitFor(() -> !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(35.6762);
            fix.setLongitude(139.6503);
            locations.simulateLocation(fix);
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg) != null && "Location set successfully"
                    .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg)).getText().toString()));
            // The fix is written back in the same "lat:lon" form the button read.
            assertEquals("35.6762:139.6503", controller.dinfo.get("geotag").getAsString());
        } finally {
            controller.stop();
            cloud.stop();
        }
    }

    /**
     * Up to 250 tries 20 ms apart, about 5 s; the final assertion fails the test if the condition
     * never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}

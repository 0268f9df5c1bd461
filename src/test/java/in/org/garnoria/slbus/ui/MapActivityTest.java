package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map shows the device's stored geotag; the Google Maps stand-in shows markers and camera as text. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private static String mapShown(Intent intent) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) map.getFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
    }

    @Test
    public void storedGeoTagGetsAMarkerAtZoom17AndNoneGetsNoMarker() {
        AppSettingsSmartLiving.setCloudLogin(true);
        Intent settings = new Intent().putExtra("GEO_TAG", "12.5:77.25");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        setting.findViewById(R.id.updateDeviceLocationBtn).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivity();

        assertEquals("Marker 12.5,77.25 (default icon)\nCamera 12.5,77.25 zoom 17.0", mapShown(intent));
        assertEquals("Camera default", mapShown(intent.putExtra("GEO_TAG", "")));
    }
}

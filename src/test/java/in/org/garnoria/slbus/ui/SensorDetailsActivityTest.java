/*
 * Tests SensorDetailsActivity against a running SLBusController: one test makes the controller's
 * sensor reply unreadable and waits for loading to end, one loads, edits and saves an alert level
 * and reads it back from the controller, and one checks the confirmation dialog's callback. The
 * await helper is package-visible, so SceneDetailsTest polls with it too. Each controller is
 * stopped in finally.
 */
package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.GroupDataDetails;
import in.org.garnoria.buscom.model.Sensor;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.stubs.SLBusController;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SensorDetailsActivityTest {

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, idling the main looper each round so posted results run, and
        // sleeps 25 ms between rounds, a little over five seconds in all.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checks once more after the loop, so a condition that never became true fails the test
        // instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** The temperature sensor's screen, as SceneDetailsActivity starts it on a sensor's long press. */
    private static SensorDetailsActivity open(SLBusController controller) {
        // The activity reaches the controller through the address in settings, not through the
        // Intent.
        AppSettingsSmartLiving.setDeviceIpAddress("/127.0.0.1:" + controller.getPort());
        Sensor sensor = new Sensor();
        // The tag is the key under which the controller keeps this sensor, as the tests'
        // sensors.getAsJsonObject("sa0c") calls show.
        sensor.setTag("sa0c");
        sensor.setName("Temperature");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SensorDetailsActivity.class);
        intent.putExtra("SENSOR", sensor);
        intent.putExtra("GROUP", new GroupDataDetails());
        intent.putExtra("GROUP_DATA", new GroupData());
        return Robolectric.buildActivity(SensorDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void aSensorReplyThatCannotBeReadEndsTheLoading() throws Exception {
        SLBusController controller = new SLBusController(0, 3000);
        controller.start();
        try {
            // Setting status to a value the screen cannot read forces the failure path of the
            // load.
            controller.sensors.getAsJsonObject("sa0c").addProperty("status", "n/a");
            open(controller);
            // Waits for the loading dialog to close instead of checking once, since the reply
            // comes back on another thread.
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            controller.stop();
        }
    }

    @Test
    public void newAlertLevelReachesTheController() throws Exception {
        SLBusController controller = new SLBusController(0, 3000);
        controller.start();
        try {
            SensorDetailsActivity activity = open(controller);
            EditText maxLevel = activity.findViewById(R.id.alertMaxLevelEd);
            // 40 is the level the controller first reports; waiting for it makes sure the load has
            // filled the field before the test overwrites it.
            await(() -> "40".equals(maxLevel.getText().toString()));

            maxLevel.setText("35");
            activity.findViewById(R.id.saveSensorBtn).performClick();

            await(() -> "35".equals(controller.sensors.getAsJsonObject("sa0c").getAsJsonObject("alerts")
                    .getAsJsonObject("max").get("level").getAsString()));
            // The email flag must still be 1, so the save sends the alert's other fields along
            // with the new level.
            assertEquals("1", controller.sensors.getAsJsonObject("sa0c").getAsJsonObject("alerts")
                    .getAsJsonObject("max").get("email").getAsString());
        } finally {
            controller.stop();
        }
    }

    @Test
    public void areYouSureCallsBackOnlyOnYes() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<String> answer = new AtomicReference<>();

        Dialog no = SensorDetailsActivity.dialogAreYouSure(activity, "Forgot Password", "Are you sure?", (o, s) -> answer.set(s));
        // No must close the dialog without calling back, so the reference stays null.
        no.findViewById(com.example.core.R.id.noBtn).performClick();
        assertNull(answer.get());

        Dialog yes = SensorDetailsActivity.dialogAreYouSure(activity, "Forgot Password", "Are you sure?", (o, s) -> answer.set(s));
        yes.findViewById(com.example.core.R.id.yesBtn).performClick();
        assertEquals("yes", answer.get());
    }
}

/*
 * Runs three controller tasks against a port where nothing listens and checks what each hands its
 * callback: DeleteHeadMsg reports false, getGeoLocationIntoDeviceTask an empty JSONObject, and
 * setGroupLockTask does not call back at all.
 */
package in.org.garnoria.slbus.webservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.stubs.SLBusController;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device tasks when the controller does not answer; the screens' tests take the answered paths. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTasksTest {

    /** Nothing listens here, so a request to it gets no answer. */
    private static final String SILENT_IP = "/127.0.0.1:9";
    /**
     * A one-slot array so the lambdas can store the reply in it.
     */
    private final Object[] reply = new Object[1];

    private void run(AsyncTask<Object, ?, ?> task) throws Exception {
        // The marker value shows whether the callback ran at all.
        reply[0] = "not called";
        // get waits up to 20 seconds for the background work; idling the main looper then runs the
        // callback posted with the result.
        task.execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tasksTellTheirCallersWhenTheControllerDoesNotAnswer() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSettingsSmartLiving.setUuid(SLBusController.UUID);

        run(new DeleteHeadMsg(activity, SILENT_IP, SLBusController.UUID, (o, m) -> reply[0] = o));
        assertEquals(Boolean.FALSE, reply[0]);
        run(new getGeoLocationIntoDeviceTask((o, m) -> reply[0] = o, false, activity, SILENT_IP));
        assertEquals(0, ((JSONObject) reply[0]).length());
        run(new setGroupLockTask((o, m) -> reply[0] = o, false, activity, SILENT_IP, 2, SLBusController.UUID, "1111"));
        assertEquals("not called", reply[0]);
    }
}

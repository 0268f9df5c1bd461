package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garnoria.apps.core.AppSettings;
import com.example.core.R;

import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.slbus.adapter.DeviceListAdapter;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.webservice.CheckRegisterUuidTask;
import in.org.garnoria.stubs.CloudServer;
import in.org.garnoria.stubs.SLBusController;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Registering controllers to a cloud account, and the other cloud tasks, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceActivityTest {

    private static final String OWNER = "owner@home.test";
    private SLBusController controller;
    private CloudServer cloud;
    private String ip;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer("tcp://127.0.0.1:1");
        AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:" + cloud.start());
        AppSettings.setString(AppSettings.DNSSD_ADDRESS, "127.0.0.1");
        controller = new SLBusController(0, cloud.getStatusPort());
        controller.start();
        ip = "/127.0.0.1:" + controller.getPort();
        cloud.addAccount(OWNER, "secret");
        // Connected but not assigned, the controller counts as unregistered until a test calls
        // assign.
        cloud.connectController("http://127.0.0.1:" + controller.getPort() + "/slbus/cmd");
    }

    @After
    public void tearDown() {
        controller.stop();
        cloud.stop();
    }

    /**
     * Idles the main looper before each check, up to 2400 tries 25 ms apart, about 60 s in all.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Dialog ids come from the core library's R; a dialog without a title gives "", so a polling
     * equals keeps waiting instead of failing.
     */
    private static String title(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    /**
     * The "device_list" extra holds the single scanned string, here used with the controller's
     * UUID.
     */
    private RegisterDeviceActivity open(String scanned) {
        Intent intent = new Intent().putExtra("email", OWNER).putExtra("device_list", new String[]{scanned});
        return Robolectric.buildActivity(RegisterDeviceActivity.class, intent).setup().get();
    }

    /** The chooser's discovery row, as SettingActivity's register button offers it after a cloud login. */
    private RegisterDeviceActivity fromSettings() {
        // These settings are stored before the screen is built, so SettingActivity sees a
        // logged-in owner and the controller's address.
        AppSettingsSmartLiving.setCloudLogin(true);
        AppSettingsSmartLiving.setUserName(OWNER);
        AppSettingsSmartLiving.setDeviceIpAddress(ip);
        AppSettingsSmartLiving.setFirebaseUserId("installation-1"); // as after an earlier start: Firebase's server is out of reach
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(in.org.garnoria.slbus.R.id.registerBtn).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(in.org.garnoria.slbus.R.id.list_in)).performItemClick(null, 0, 0);
        // The chooser's first row starts RegisterDeviceActivity; that started intent is taken and
        // built into the screen.
        return Robolectric.buildActivity(RegisterDeviceActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
    }

    @Test
    public void unregisteredControllerIsListedAndAssignedToTheAccount() throws Exception {
        RegisterDeviceActivity activity = fromSettings();
        ListView list = activity.findViewById(in.org.garnoria.slbus.R.id.deviceList);
        await(() -> list.getAdapter() != null);
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        // Discovery can list other controllers, so the row is found by address; -1 remains if none
        // matched.
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (ip.equals(adapter.getItem(i).getIpAddress())) row = i;
        }
        assertTrue(row >= 0);
        DnssDataDetails mine = adapter.getItem(row);
        assertEquals(SLBusController.UUID, mine.getUuid());

        adapter.getView(row, null, list).performClick();
        // A click on the row selects it, and the selected list then holds exactly that device.
        assertEquals(Collections.singletonList(mine), adapter.getSelectedList());
        activity.findViewById(in.org.garnoria.slbus.R.id.register).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.inputField)).setText("secret");
        password.findViewById(R.id.okBtn).performClick();

        // Registration runs off the main thread after the password is confirmed, so the success
        // dialog is awaited.
        await(() -> title(ShadowDialog.getLatestDialog()).equals("Registration Successful"));
        assertEquals("1 devices registered successfully to your VDCloud account " + OWNER,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg)).getText().toString());
    }

    @Test
    public void scannedDeviceIsCheckedForRegistration() throws Exception {
        RegisterDeviceActivity activity = open(SLBusController.UUID);
        ListView list = activity.findViewById(in.org.garnoria.slbus.R.id.deviceList);
        await(() -> list.getAdapter() != null);
        assertEquals(SLBusController.UUID, ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(in.org.garnoria.slbus.R.id.deviceName)).getText().toString());

        // Once the UUID is assigned, a second screen for the same scan reports it as already
        // registered.
        cloud.assign(SLBusController.UUID, OWNER);
        open(SLBusController.UUID);
        await(() -> title(ShadowDialog.getLatestDialog()).equals("Already registered."));

        // With the cloud stopped, the check fails and the screen shows its error dialog.
        cloud.stop();
        open(SLBusController.UUID);
        await(() -> title(ShadowDialog.getLatestDialog()).equals("Error"));
    }

    @Test
    public void registeredUuidCheckHandsOnTheRawReplyOrEmpty() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        cloud.assign(SLBusController.UUID, OWNER);
        String[] value = new String[1];
        // The callback keeps the string it is handed; get() bounds the background run to 20 s.
        new CheckRegisterUuidTask((o, v) -> value[0] = v, true, activity, Collections.singletonList(SLBusController.UUID))
                .execute().get(20, TimeUnit.SECONDS);
        // Idling lets the callback, delivered on the main looper, run before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"status\":true,\"msg\":\"success\",\"data\":{\"uuids\":[{\"" + SLBusController.UUID + "\":\"" + OWNER + "\"}]}}", value[0]);

        cloud.stop();
        new CheckRegisterUuidTask((o, v) -> value[0] = v, false, activity, Collections.singletonList(SLBusController.UUID))
                .execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // With the cloud unreachable, the callback receives an empty string instead of a reply.
        assertEquals("", value[0]);
    }
}

/*
 * Covers the AC feature screens reached from AcModeChangeActivity and the product registration
 * flow, each opened from the Intent its caller started. Before each test a new SLBusController and
 * a CloudServer are started, the settings point the app at both, and the cloud gets one account;
 * both servers are stopped afterwards. acScreen opens NodeDetails for an AC node, presses its
 * smart-feature button and builds the started AcModeChangeActivity, waiting until fragments have
 * attached twice. open then presses a button on that screen and builds whatever screen it starts.
 * The registration tests chain login, the new-or-existing-user dialog and the form, then check the
 * outcome through BusCom.cloud.
 */
package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.GroupDataDetails;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.model.ModeType;
import in.org.garnoria.stubs.CloudServer;
import in.org.garnoria.stubs.SLBusController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The AC screens and product registration, each from the Intent its caller builds, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AcScreensTest {

    private SLBusController controller;
    private CloudServer cloud;

    @Before
    public void startStandIns() throws Exception {
        GroupsSelectionFragment.finalGroupData = new MutableLiveData<>(); // screens earlier tests left open keep observing the old one
        controller = new SLBusController(0, 0);
        controller.start();
        // The CloudServer is given a broker URL. start() returns the cloud's port, which goes into
        // CLOUD_ADDRESS so the app's cloud calls reach it.
        cloud = new CloudServer("tcp://127.0.0.1:1");
        AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:" + cloud.start());
        // The one account that login() and the registration tests sign in with.
        cloud.addAccount("installer@home.test", "secret");
        AppSettingsSmartLiving.setDeviceIpAddress("/127.0.0.1:" + controller.getPort());
        AppSettingsSmartLiving.setUuid(SLBusController.UUID);
    }

    @After
    public void stopStandIns() {
        controller.stop();
        cloud.stop();
    }

    /**
     * Up to 250 rounds of a 20 ms sleep followed by a main-looper idle (about five seconds), then
     * asserts the condition so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view has the id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns a new Node on each call with key 9, type 106. The tests index the controller's maps
     * by that key, so 9 must be a node the controller holds.
     */
    private static Node ac() {
        Node node = new Node();
        node.setNodeKey(9);
        node.setNodeName("AC");
        node.setNodeType(106);
        return node;
    }

    /** AcModeChangeActivity as the AC fragment of NodeDetails opens it, once the unit's state has come. */
    private AcModeChangeActivity acScreen() throws Exception {
        GroupDataDetails group = new GroupDataDetails();
        group.setNodeList(new ArrayList<>(Collections.singletonList(ac())));
        GroupData groupData = new GroupData();
        groupData.setUuid(SLBusController.UUID);
        // modeChangeReachesTheController checks that this dtype reaches AcModeChangeActivity.
        groupData.setDtype("SLBUS-H");
        groupData.setGroup(group);
        GroupsSelectionFragment.finalGroupData.setValue(Collections.singletonList(new ArrayList<>(Collections.singletonList(groupData))));
        GroupsSelectionFragment.selectedGroupPosition = 0;
        NodeDetails details = Robolectric.buildActivity(NodeDetails.class, new Intent().putExtra("NODE", ac())
                .putExtra("GROUP", group).putExtra("GROUP_DATA", groupData)).setup().get();
        // The smart-feature button starts AcModeChangeActivity; the started Intent is taken below.
        details.findViewById(R.id.smartFeatureBtn).performClick();
        // Only create() runs here, so the lifecycle callback is registered before fragments attach
        // during start and resume.
        ActivityController<AcModeChangeActivity> screen = Robolectric.buildActivity(AcModeChangeActivity.class,
                shadowOf(details).getNextStartedActivity()).create();
        AtomicInteger drawn = new AtomicInteger();
        screen.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                // Counts every fragment attachment on the screen, which is how the two drawing
                // passes are detected.
                drawn.incrementAndGet();
            }
        }, false);
        // The remaining lifecycle steps, in the order a real launch runs them.
        AcModeChangeActivity activity = screen.start().postCreate(null).resume().visible().get();
        // the features are drawn as the screen opens and again when the unit's state has come
        waitFor(() -> drawn.get() >= 2);
        return activity;
    }

    /** The screen that a button of the AC screen's features opens, with the Intent it builds. */
    private <T extends Activity> T open(Class<T> type, int buttonId) throws Exception {
        AcModeChangeActivity host = acScreen();
        host.findViewById(buttonId).performClick();
        // The button may start its screen only after a reply arrives, so this waits with
        // peekNextStartedActivity, which leaves the Intent queued for the call below.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void modeChangeReachesTheController() throws Exception {
        // The unit is switched on at the controller before the screen opens.
        controller.nodes.get(9).level = 254;
        AcModeChangeActivity activity = acScreen();
        activity.findViewById(R.id.acModeBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ModeType.AcMode.COOL.ordinal());
        waitFor(() -> ModeType.AcMode.COOL.equals(NodeDetails.modeType.getAcMode()));
        // One more idle so the mode button's image is updated before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ModeType.AcMode.COOL.ordinal(), controller.acStates.get(9).get("mode").getAsInt());
        assertEquals("SLBUS-H", activity.dtype);
        // The mode button shows the COOL "on" picture once the mode is set.
        assertEquals(R.drawable.mode_cool_on, shadowOf(((ImageView) activity.findViewById(R.id.acModeBtn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void consumptionShowsTheMetersCostAtAChangedPrice() throws Exception {
        // Meter readings for node 9; the first value, 120, is shown as the units used.
        controller.acMeters.put(9, new double[]{120, 0, 0});
        ConsumptionActivity activity = open(ConsumptionActivity.class, R.id.consumptionBtn);
        waitFor(() -> text(activity, R.id.costValue).length() > 0);

        assertEquals("120.00 units (kWh)", text(activity, R.id.unitsValue));
        // 600.00 for 120 units means the price in effect is 5 per unit. After the change, 120 ×
        // 7.5 = 900.00.
        assertEquals("Cost: 600.00", text(activity, R.id.costValue));
        ((EditText) activity.findViewById(R.id.priceEd)).setText("7.5");
        // The new price is saved in settings as well as applied, as getPerUnitaPrice confirms
        // below.
        activity.findViewById(R.id.priceBtn).performClick();
        assertEquals("Cost: 900.00", text(activity, R.id.costValue));
        assertEquals(7.5f, AppSettingsSmartLiving.getPerUnitaPrice(), 0f);
    }

    @Test
    public void diagnosisShowsTheControllersFigures() throws Exception {
        DiagnoseActivity activity = open(DiagnoseActivity.class, R.id.selfDiagnoseBtn);
        waitFor(() -> text(activity, R.id.diagInfo).length() > 0);

        // The diagnosis text is made of "key: value" lines; ssid reads "loopback", and arch
        // matches this JVM's os.arch.
        assertTrue(text(activity, R.id.diagInfo).contains("ssid: loopback\n"));
        assertTrue(text(activity, R.id.diagInfo).contains("arch: " + System.getProperty("os.arch") + "\n"));
    }

    @Test
    public void serviceCallIsBookedForTheRegisteredDevice() throws Exception {
        // Assigns the controller's UUID to the account, so the device counts as registered when
        // the call is booked.
        cloud.assign(SLBusController.UUID, "installer@home.test");
        ServiceCallActivity activity = open(ServiceCallActivity.class, R.id.supportCallBtn);
        ((EditText) activity.findViewById(R.id.mobileEd)).setText("9000000000");
        ((EditText) activity.findViewById(R.id.problemEd)).setText("No cooling");
        activity.findViewById(R.id.sendBtn).performClick();
        // Waits for a dialog that has a message view, which is the one reporting the booking.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg) != null);

        assertEquals("Service request 1 booked", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg)).getText().toString());
        // The first recorded request holds both the typed problem and the controller's UUID.
        assertEquals("No cooling", cloud.serviceRequests.get(0).get("problem").getAsString());
        assertEquals(SLBusController.UUID, cloud.serviceRequests.get(0).get("uuid").getAsString());
    }

    /** The login that the product button opens for the controller, which no one has registered. */
    private RegisterProductLoginActivity login(String password) throws Exception {
        // Application data is set to an empty JSON object before the product screen opens.
        AppSettingsSmartLiving.setApplicationData("{}");
        RegisterProductLoginActivity activity = open(RegisterProductLoginActivity.class, R.id.productBtn);
        ((EditText) activity.findViewById(R.id.userIdEd)).setText("installer@home.test");
        ((EditText) activity.findViewById(R.id.passEd)).setText(password);
        activity.findViewById(R.id.loginBtn).performClick();
        return activity;
    }

    /** The registration form that the login opens for the user choice at this index (new, existing). */
    private <T extends RegisterProductActivity> T form(int choiceIndex, Class<T> type) throws Exception {
        RegisterProductLoginActivity loginActivity = login("secret");
        // A successful login shows a dialog whose radio group has "new user" at index 0 and
        // "existing user" at index 1.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rbNewUser) != null);
        Dialog choice = ShadowDialog.getLatestDialog();
        ((RadioGroup) choice.findViewById(R.id.rgRegisterUser)).getChildAt(choiceIndex).performClick();
        choice.findViewById(R.id.okBtn).performClick();
        // OK on the choice dialog starts the form; the assertion below checks which form class was
        // started.
        Intent opened = shadowOf(loginActivity).getNextStartedActivity();
        assertEquals(type.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(type, opened).setup().get();
    }

    /** A registration's message shows on its form, which closes when the message is closed. */
    private static void closesWithTheServersMessage(Activity form) throws Exception {
        // Waits for the message dialog titled "Register Product". The form must still be open
        // while it shows and close only on OK.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title) != null
                && "Register Product".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
        assertFalse(form.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void registrationForANewUserGivesTheUuidToThatUser() throws Exception {
        RegisterProductActivity form = form(0, RegisterProductActivity.class);
        ((EditText) form.findViewById(R.id.nameEd)).setText("Asha");
        ((EditText) form.findViewById(R.id.emailEd)).setText("asha@home.test");
        ((EditText) form.findViewById(R.id.passEd)).setText("pw");
        form.findViewById(R.id.registerBtn).performClick();
        closesWithTheServersMessage(form);

        // BusCom.cloud sends the UUID list to the cloud's UUID check; the answer text must name
        // the new user's email.
        assertTrue(BusCom.cloud(BusCom.CLOUD_CHECK_UUIDS, "uuids", Collections.singletonList(SLBusController.UUID)).contains("asha@home.test"));
    }

    @Test
    public void registrationForAnExistingUserGivesTheUuidToThatUser() throws Exception {
        RegisterProductToExistingUserActivity form = form(1, RegisterProductToExistingUserActivity.class);
        ((EditText) form.findViewById(R.id.emailEd)).setText("installer@home.test");
        ((EditText) form.findViewById(R.id.passEd)).setText("secret");
        form.findViewById(R.id.registerBtn).performClick();
        closesWithTheServersMessage(form);

        // The UUID must now be linked to the existing account's email.
        assertTrue(BusCom.cloud(BusCom.CLOUD_CHECK_UUIDS, "uuids", Collections.singletonList(SLBusController.UUID)).contains("installer@home.test"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        login("guess");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg) != null);

        // The dialog shows the message text the cloud returned for the wrong password.
        assertEquals("Wrong Password", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg)).getText().toString());
    }
}

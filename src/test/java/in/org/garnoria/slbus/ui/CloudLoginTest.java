/*
 * Drives cloud login end to end under Robolectric against servers on this machine: an MQTT broker,
 * a cloud server and two controllers assigned to one account. setUp points AppSettings at those
 * servers and binds paho's service so the app's MQTT client can reach the broker; tearDown stops
 * everything again. Each test opens LoginActivity from SettingActivity through openLogin, fills
 * and submits the form with login, and waits with await. await alternates running the main looper
 * with real sleeps, because the servers answer on their own threads. The last test puts an
 * HttpServer between app and cloud to rewrite login replies and to fail commands on demand.
 */
package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import com.garnoria.apps.core.AppSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import in.org.garnoria.buscom.main.BusCom;

import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.service.MqttService;
import in.org.garnoria.stubs.CloudServer;
import in.org.garnoria.stubs.Mosquitto;
import in.org.garnoria.stubs.SLBusController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cloud login from the settings screen: site picker, main screen, node status over MQTT. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {

    /**
     * Account that both controllers are assigned to; the tests log in with it and the password
     * "secret" given to addAccount.
     */
    private static final String OWNER = "owner@home.test";
    private Mosquitto broker;
    private CloudServer cloud;
    private SLBusController home, office;
    /**
     * Paho's own service, created in setUp and registered for binding, so the app's
     * MqttAndroidClient gets its binder.
     */
    private ServiceController<org.eclipse.paho.android.service.MqttService> paho;
    /**
     * The app's MqttService, built only when a test finds it among started services; it stays null
     * otherwise, which tearDown checks.
     */
    private ServiceController<MqttService> service;

    @Before
    public void setUp() throws Exception {
        GroupsSelectionFragment.finalGroupData = new MutableLiveData<>(); // screens earlier tests left open keep observing the old one
        AppSettingsSmartLiving.setFirebaseUserId("installation-1"); // as after an earlier start: Firebase's server is out of reach
        broker = new Mosquitto();
        cloud = new CloudServer(broker.url);
        // cloud.start() yields the port the cloud listens on, and the app's cloud address is built
        // from it.
        AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:" + cloud.start());
        AppSettings.setString(AppSettings.MQTT_BROKER_URL, broker.url);
        // Both reachability hosts point at loopback, so the app's internet check stays on this
        // machine.
        AppSettings.setString(AppSettings.INTERNET_CHECK_HOST, "127.0.0.1");
        AppSettings.setString(AppSettings.INTERNET_CHECK_HOST_2, "127.0.0.1");
        // Both controllers send their status to the cloud's status port; the command port is read
        // back later with getPort.
        home = new SLBusController(0, cloud.getStatusPort());
        home.start();
        // a second controller of the account, on another site
        office = new SLBusController(0, cloud.getStatusPort());
        // Overriding uuid and site name in the office's dinfo makes the two controllers appear as
        // two distinct sites.
        office.dinfo.addProperty("uuid", "SLB0HOME00000003a0b1c2d3e4f7");
        office.dinfo.addProperty("sitename", "Office");
        office.start();
        cloud.addAccount(OWNER, "secret");
        // connectController takes a controller's command URL and yields the identifier that assign
        // ties to the account.
        cloud.assign(cloud.connectController(commandUrl(home)), OWNER);
        cloud.assign(cloud.connectController(commandUrl(office)), OWNER);
        // paho's MqttAndroidClient binds paho's service, as Android would
        Application app = RuntimeEnvironment.getApplication();
        paho = Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class).create();
        // Registers paho's binder under its component name, so a bindService call for that
        // component is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, org.eclipse.paho.android.service.MqttService.class), paho.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // service is null when a test never started the app's MqttService.
        if (service != null) service.destroy();
        paho.destroy();
        home.stop();
        office.stop();
        cloud.stop();
        broker.stop();
    }

    private static String commandUrl(SLBusController controller) {
        return "http://127.0.0.1:" + controller.getPort() + "/slbus/cmd";
    }

    /**
     * Polls up to 800 times. Each round first runs whatever background threads posted to the main
     * looper, then checks, and sleeps 25 ms only when not done. That gives roughly 20 s of sleep
     * at most before the assertion fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 800 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
            if (!ok) Thread.sleep(25);
        }
        assertTrue(ok);
    }

    /**
     * Returns "" when there is no dialog or it has no alertMsg view, so callers can compare with
     * equals without a null check.
     */
    private static String message(Dialog dialog) {
        TextView msg = dialog == null ? null : dialog.findViewById(com.example.core.R.id.alertMsg);
        return msg == null ? "" : msg.getText().toString();
    }

    /**
     * The one-element array lets the lambda keep the started intent, since a lambda cannot assign
     * a local. The intent then builds LoginActivity through setup, which carries it to the resumed
     * state.
     */
    private static LoginActivity openLogin(SettingActivity settings) throws InterruptedException {
        settings.findViewById(R.id.btnLogin).performClick();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
    }

    /**
     * Only fills the two fields and clicks; any outcome arrives later and callers await it.
     */
    private static void login(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.userIdEd)).setText(user);
        ((EditText) login.findViewById(R.id.passEd)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
    }

    @Test
    public void emptyFieldAndWrongPasswordAreTold() throws Exception {
        LoginActivity login = openLogin(Robolectric.buildActivity(SettingActivity.class).setup().get());

        // The empty user id is asserted without await, so the toast is shown before any request is
        // made.
        login(login, "", "secret");
        assertEquals("Please enter user id", ShadowToast.getTextOfLatestToast());
        // A wrong password goes to the cloud, and its answer reaches the alert dialog
        // asynchronously.
        login(login, OWNER, "guess");
        await(() -> message(ShadowDialog.getLatestDialog()).equals("Wrong Password"));
    }

    @Test
    public void loginPicksASiteOpensItsGroupsAndNodeStatusArrivesOverMqtt() throws Exception {
        LoginActivity login = openLogin(Robolectric.buildActivity(SettingActivity.class).setup().get());
        login(login, OWNER, "secret");
        // The site picker is the dialog holding list_in; it appears once the login reply has
        // arrived.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list_in) != null);
        ListView sites = ShadowDialog.getLatestDialog().findViewById(R.id.list_in);
        // Two rows, one for each controller assigned to the account.
        assertEquals(2, sites.getAdapter().getCount());
        for (int i = 0; i < sites.getAdapter().getCount(); i++) {
            // getView with a null convertView builds each row fresh, so its name can be read and
            // the row clicked.
            View row = sites.getAdapter().getView(i, null, sites);
            if (((TextView) row.findViewById(R.id.nodeOrSceneName)).getText().toString().equals("Home")) row.performClick();
        }
        // Picking a site makes LoginActivity start MainActivity with that site's data.
        Intent mainIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertEquals("Home", ((TextView) main.findViewById(R.id.appTitle)).getText().toString());
        Node ac = null;
        // Every group must belong to the home controller, whose uuid is SLBusController.UUID; the
        // office replaced its own. The first node of the "Utility" group is the AC the test
        // switches later.
        for (ArrayList<GroupData> group : GroupsSelectionFragment.finalGroupData.getValue()) {
            assertEquals(SLBusController.UUID, group.get(0).getUuid());
            if (group.get(0).getGroupName().equals("Utility")) ac = group.get(0).getGroup().getNodeList().get(0);
        }
        assertEquals(3, GroupsSelectionFragment.finalGroupData.getValue().size());
        // the app's MqttService gets the starts the screens asked for, in order, as Android would
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Starts for other services are skipped.
            if (!MqttService.class.getName().equals(i.getComponent().getClassName())) continue;
            // The first matching intent creates the service; this and every later intent are then
            // delivered to that same instance through startCommand.
            if (service == null) service = Robolectric.buildService(MqttService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        // the AC is switched on at the unit (off and on again each quarter second until the app's
        // subscription is up); the controller tells the cloud, which publishes it to the broker
        Node acNode = ac;
        // Counter in an array so the lambda can change it. Power is toggled on ticks 0, 10, 20 and
        // so on, which with 25 ms sleeps is about every 250 ms.
        int[] tick = {0};
        await(() -> {
            if ("ON".equals(acNode.getNodeState())) return true;
            if (tick[0]++ % 10 == 0) {
                // Off before on, so every round is a change the controller reports, even when the
                // AC was already on.
                power(home, 0);
                power(home, 1);
            }
            return false;
        });
        // Besides the ON state, the node's level must read 254.
        assertEquals(254, acNode.getNodeLevel());
        // one MQTT client: the one whose connect was pending when the topic came is released
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void loginGoesPastADeviceWithNoGroupListAndTellsOfADeviceItCannotReach() throws Exception {
        // between the app and the cloud: the login reply lists the office without its group list,
        // and once reachable is false, commands to the controllers fail as a server error
        boolean[] reachable = {true};
        // The real cloud address is read before the app is pointed at the proxy.
        String cloudUrl = AppSettings.getString(AppSettings.CLOUD_ADDRESS, null);
        // Port 0 lets the system pick a free port, read back with getAddress when the app is
        // repointed.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Path and query are forwarded unchanged to the real cloud.
            HttpURLConnection cloud = (HttpURLConnection) new URL(cloudUrl + exchange.getRequestURI()).openConnection();
            cloud.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            // With output enabled, HttpURLConnection sends the copied body as a POST.
            cloud.setDoOutput(true);
            try (OutputStream out = cloud.getOutputStream()) {
                out.write(exchange.getRequestBody().readAllBytes());
            }
            // The reply is parsed as a JSON object, so it can be edited before being passed on.
            JsonObject reply = JsonParser.parseString(new String(cloud.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (path.equals(BusCom.CLOUD_LOGIN)) {
                // Removes groupList from the entry whose sname is "Office", leaving the home entry
                // untouched.
                for (JsonElement device : reply.getAsJsonObject("data").getAsJsonArray("dnsListData")) {
                    if (device.getAsJsonObject().get("sname").getAsString().equals("Office")) device.getAsJsonObject().remove("groupList");
                }
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            // Only command requests fail, and only after reachable is cleared; login and other
            // paths keep getting the cloud's reply.
            boolean fail = path.equals(BusCom.CLOUD_COMMAND) && !reachable[0];
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : bytes.length);
            if (!fail) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        proxy.start();
        AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:" + proxy.getAddress().getPort());
        try {
            LoginActivity login = openLogin(Robolectric.buildActivity(SettingActivity.class).setup().get());
            login(login, OWNER, "secret");
            await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list_in) != null);
            ListView sites = ShadowDialog.getLatestDialog().findViewById(R.id.list_in);
            // The office is still listed even without its group list.
            assertEquals(2, sites.getAdapter().getCount());

            // A second login with commands failing must end in the dialog message below.
            reachable[0] = false;
            login(login, OWNER, "secret");
            await(() -> message(ShadowDialog.getLatestDialog()).equals("Unable to get device data"));
        } finally {
            // stop(0) closes the proxy without waiting for exchanges in progress.
            proxy.stop(0);
        }
    }

    /**
     * Posts an acinfo command setting pwr to the value of on, and reads the reply so the exchange
     * completes. Checked exceptions are wrapped so the method can be called inside a
     * BooleanSupplier.
     */
    private static void power(SLBusController controller, int on) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(commandUrl(controller)).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("{\"acinfo\":{\"nk\":9,\"pwr\":" + on + "}}").getBytes(StandardCharsets.UTF_8));
            }
            connection.getInputStream().readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

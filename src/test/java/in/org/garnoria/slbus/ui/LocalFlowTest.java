package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import com.garnoria.apps.core.AppSettings;
import com.google.gson.Gson;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.model.ApplicationData;
import in.org.garnoria.slbus.service.UdpService;
import in.org.garnoria.slbus.webservice.SetRTCDeviceTimeTask;
import in.org.garnoria.stubs.SLBusController;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

/**
 * The local flow from the launcher, offline: Search Devices finds the controller stand-in, its groups
 * show, a group's scenes, nodes and sensors, a scene runs, a node switches, and the status the
 * controller pushes by UDP updates the screen. About shows the controller found, the search sets its
 * clock and asks for the updates its firmware needs; Device Provisioning hands a new controller the
 * home Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private SLBusController controller;

    @Before
    public void setUp() throws Exception {
        GroupsSelectionFragment.finalGroupData = new MutableLiveData<>(); // screens earlier tests left open keep observing the old one
        // no internet: both hosts the check pings fail at once, so status comes over UDP; a name
        // that is no valid host name fails in the resolver library, before any query is sent
        AppSettings.setString(AppSettings.INTERNET_CHECK_HOST, "no!such!host");
        AppSettings.setString(AppSettings.INTERNET_CHECK_HOST_2, "no!such!host");
        AppSettings.setString(AppSettings.DNSSD_ADDRESS, "127.0.0.1");
        AppSettings.setString(AppSettings.UDP_LISTEN_ADDRESS, "127.0.0.1");
        AppSettingsSmartLiving.setFirebaseUserId("installation-1"); // kept from an earlier start
        // port 80: discovery reads the address's last octet, so it must carry no port (another
        // stand-in on this machine with a port in its address fails that screen: run alone)
        controller = new SLBusController(80, 3000);
        controller.start();
        controller.dinfo.addProperty("msghead", "Welcome");
        controller.dinfo.addProperty("msgtext", "Your home is set up");
    }

    @After
    public void tearDown() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        controller.stop();
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T v = value.get();
        for (int i = 0; i < 2400 && (v == null || Boolean.FALSE.equals(v)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            v = value.get();
        }
        assertTrue(v != null && !Boolean.FALSE.equals(v));
        return v;
    }

    private Intent started(Class<?> screen) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private <T extends Activity> T open(Class<T> screen) throws InterruptedException {
        ActivityController<T> c = Robolectric.buildActivity(screen, await(() -> started(screen)));
        screens.add(c);
        return c.setup().get();
    }

    private static Dialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.title);
            if (d.isShowing() && t != null && title.equals(t.getText().toString())) return d;
        }
        return null;
    }

    /** The row of the group screen that shows this name. */
    private static View row(Activity screen, String name) {
        ViewGroup rows = screen.findViewById(R.id.mainLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.nodeOrSceneName);
            if (t != null && name.equals(t.getText().toString())) return rows.getChildAt(i);
        }
        return null;
    }

    private static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int image(Activity screen, int id) {
        return image(screen.getWindow().getDecorView(), id);
    }

    /** Settings ▸ Search Devices: the groups screen that the discovery screen opens. */
    private MainActivity search() throws InterruptedException {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        screens.add(settings);
        settings.get().findViewById(R.id.btnSearchDevices).performClick();
        open(DnssdDiscoveryListActivity.class);
        return open(MainActivity.class);
    }

    /** Sends a command to the controller as the app does; its reply. */
    private static JSONObject command(String json) {
        try {
            return new JSONObject(new BusCom(json, BusCom.getUrl("/127.0.0.1"), null, null).send(null));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the controller's clock this many seconds behind UTC, with the command the app sends. */
    private static void putClockBehind(long seconds) {
        LocalDateTime t = LocalDateTime.now(ZoneOffset.UTC).minusSeconds(seconds);
        command("{\"tinfo\":{\"time\":\"set\",\"hr\":" + t.getHour() + ",\"min\":" + t.getMinute() + ",\"sec\":" + t.getSecond()
                + ",\"dd\":" + t.getDayOfMonth() + ",\"mm\":" + (t.getMonthValue() - 1) + ",\"yy\":" + t.getYear() + "}}");
    }

    /** Seconds the controller's clock is behind UTC, read as the app reads it (months from 0). */
    private static long clockBehind() {
        JSONObject t = command("{\"tinfo\":{\"time\":\"?\"}}").optJSONObject("tinfo").optJSONObject("time");
        LocalDateTime clock = LocalDateTime.of(t.optInt("yy"), t.optInt("mm") + 1, t.optInt("dd"), t.optInt("hr"), t.optInt("min"), t.optInt("sec"));
        return Instant.now().getEpochSecond() - clock.toEpochSecond(ZoneOffset.UTC);
    }

    @Test
    public void controllerFoundOfflineRunsItsGroupsScenesAndNodes() throws Exception {
        // other controllers on this machine may answer too: this one is found by its address
        MainActivity main = search();
        List<DnssDataDetails> found = (List<DnssDataDetails>) main.getIntent().getSerializableExtra("DNSS_DADA_DETAILS");
        assertTrue(found.stream().anyMatch(d -> "/127.0.0.1".equals(d.getIpAddress()) && SLBusController.UUID.equals(d.getUuid())));
        await(() -> dialog("Welcome")).findViewById(R.id.okBtn).performClick();
        await(() -> controller.dinfo.get("msghead").getAsString().isEmpty());
        assertEquals("Main Door", ((TextView) main.findViewById(R.id.groupName)).getText().toString());

        // offline, MainActivity starts the UDP status service
        Intent udp = await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (UdpService.class.getName().equals(i.getComponent().getClassName())) return i;
            }
            return null;
        });
        ServiceController<UdpService> service = Robolectric.buildService(UdpService.class, udp).create().startCommand(0, 1);

        GridView groups = main.findViewById(R.id.gridview);
        View living = groups.getAdapter().getView(0, null, groups);
        assertEquals("Living Room", ((TextView) living.findViewById(R.id.airportName)).getText().toString());
        living.performClick();

        // the group's info parses into its scenes, nodes and sensors
        SceneDetailsActivity group = open(SceneDetailsActivity.class);
        await(() -> row(group, "Lamp") != null); // its type is asked of the bus last
        for (String name : new String[]{"All On", "All Off", "Switch", "Dimmer", "RGB Lamp", "White Lamp", "Motion", "Light"}) {
            assertTrue(name, row(group, name) != null);
        }
        assertEquals(R.drawable.switch_off_screen3_v2, image(row(group, "Switch"), R.id.nodeOrSceneIcon));
        assertEquals(R.drawable.wtc_led_module_off, image(row(group, "White Lamp"), R.id.nodeOrSceneIcon)); // "nst":"tc"
        assertEquals(R.drawable.bulb_off_screen3_v2, image(row(group, "Lamp"), R.id.nodeOrSceneIcon)); // typed by the bus

        // the scene runs on the controller; the status it pushes by UDP turns the icons on
        row(group, "All On").performClick();
        await(() -> controller.nodes.get(0).level == 254 && controller.nodes.get(1).level == 254);
        await(() -> image(row(group, "Switch"), R.id.nodeOrSceneIcon) == R.drawable.switch_on_screen3_v2);
        assertEquals(R.drawable.bulb_on_screen3_v2, image(row(group, "Dimmer"), R.id.nodeOrSceneIcon));

        // a node's long press opens its details, which switch it off on the controller
        row(group, "Switch").performLongClick();
        NodeDetails node = open(NodeDetails.class);
        assertEquals(R.drawable.switch_on_up, image(node, R.id.imageViewUp));
        node.findViewById(R.id.imageViewDown).performClick();
        await(() -> controller.nodes.get(0).level == 0 && image(node, R.id.imageViewUp) == R.drawable.switch_off_up);

        // Cloud Login stops the service and Search Devices starts it again: its port is freed, and
        // the status of a node switched at the controller reaches the screen again
        await(() -> image(row(group, "Switch"), R.id.nodeOrSceneIcon) == R.drawable.switch_off_screen3_v2);
        service.destroy();
        await(() -> {
            try (DatagramSocket port = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3000))) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
        service = Robolectric.buildService(UdpService.class, udp).create().startCommand(0, 2);
        try {
            new BusCom((Activity) null, SLBusController.UUID).setOnNode(0, "/127.0.0.1", null);
            await(() -> image(row(group, "Switch"), R.id.nodeOrSceneIcon) == R.drawable.switch_on_screen3_v2);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aboutShowsTheAppVersionAndTheControllerFound() throws Exception {
        search().findViewById(R.id.settingBtn).performClick();
        open(SettingActivity.class).findViewById(R.id.btnAppInfo).performClick();
        TextView about = open(AboutActivity.class).findViewById(R.id.aboutInfoTv);

        assertEquals("App version: 7.1.3\n\nDevice name: SLBus Home\nSite: Home\nFirmware: 6.1.20210315\nUUID: " + SLBusController.UUID
                + "\nMAC: " + SLBusController.MAC + "\nIP address: /127.0.0.1", about.getText().toString());
    }

    @Test
    public void searchSetsAClockMoreThanTwoMinutesOffToUtc() throws Exception {
        // no groups stored yet: a clock a year behind is set by the search itself
        putClockBehind(366L * 24 * 3600);
        search();
        await(() -> clockBehind() <= 61);

        // the groups an earlier search stored: offline, the groups screen then checks their clocks
        GroupData stored = new GroupData();
        stored.setGroupId("G1");
        stored.setdName("SLBus Home");
        stored.setIpAddress("/127.0.0.1");
        ApplicationData data = new ApplicationData();
        data.setFinalGroupData(Collections.singletonList(new ArrayList<>(Collections.singletonList(stored))));
        AppSettingsSmartLiving.setApplicationData(new Gson().toJson(data));
        putClockBehind(600);
        search();
        await(() -> clockBehind() <= 61); // set to the start of the current minute

        putClockBehind(100);
        new SetRTCDeviceTimeTask(null, Collections.singletonMap("SLBus Home", "/127.0.0.1")).execute().get();
        assertEquals(100, clockBehind(), 2);
    }

    @Test
    public void firmwareTooOldOrTooNewForTheAppAsksForAnUpdate() throws Exception {
        String[][] cases = {{"6.0.20201010", "Firmware Update"}, {"6.2.20210315", "Application Update"},
                {controller.dinfo.get("fwver").getAsString(), null}};
        for (String[] c : cases) {
            controller.dinfo.addProperty("fwver", c[0]);
            search();
            for (String prompt : new String[]{"Firmware Update", "Application Update"}) {
                Dialog shown = dialog(prompt);
                assertEquals(c[0] + " " + prompt, prompt.equals(c[1]), shown != null);
                if (shown != null) shown.findViewById(R.id.okBtn).performClick();
            }
        }
    }

    @Test
    public void multiFunctionNodeShowsAsItsHighestDeviceType() throws Exception {
        GridView groups = search().findViewById(R.id.gridview);
        groups.getAdapter().getView(0, null, groups).performClick();
        SceneDetailsActivity group = open(SceneDetailsActivity.class);
        // groupinfo gives 255; the gear answers device types 6 and 8: as type 8, its colour type is asked next
        await(() -> row(group, "Colour Strip") != null && ((Node) row(group, "Colour Strip").getTag()).getNodeType8Type() != null);
        row(group, "Colour Strip").performClick();

        await(() -> image(row(group, "Colour Strip"), R.id.nodeOrSceneIcon) == R.drawable.rgb_led_module_on);
        assertEquals(254, controller.nodes.get(13).level);
    }

    @Test
    public void provisioningHandsTheHomeWifiToTheDevice() throws Exception {
        ScanResult device = new ScanResult(), home = new ScanResult();
        device.SSID = "SL-W0A1B2";
        home.SSID = "HomeNet";
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(device, home, device)); // seen on two bands
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        screens.add(settings);
        ArrayList<View> button = new ArrayList<>();
        settings.get().getWindow().getDecorView().findViewsWithText(button, "Device Provisioning", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        SetupProvManual setup = open(SetupProvManual.class);
        ListView list = setup.findViewById(R.id.provDeviceList);
        await(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        assertEquals("SL-W0A1B2", list.getItemAtPosition(0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        setup.findViewById(R.id.provisionBtn).performClick();
        assertEquals("Please enter your WiFi name", ShadowToast.getTextOfLatestToast());

        ((EditText) setup.findViewById(R.id.homeSsidEd)).setText("MyHome");
        ((EditText) setup.findViewById(R.id.homePassEd)).setText("wifi-secret");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        setup.findViewById(R.id.provisionBtn).performClick();
        // the phone joins the device's Wi-Fi, whose gateway is the device
        Network network = ShadowNetwork.newInstance(7);
        LinkProperties link = new LinkProperties();
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByAddress(new byte[4]), 0),
                InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), null, RouteInfo.RTN_UNICAST));
        shadowOf(connectivity).setLinkProperties(network, link);
        ConnectivityManager.NetworkCallback joined = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Thread system = new Thread(() -> joined.onAvailable(network));
        system.start();
        system.join();

        Dialog done = await(() -> dialog("Provision"));
        assertEquals("Device provisioned, it now joins MyHome", ((TextView) done.findViewById(R.id.alertMsg)).getText().toString());
        assertEquals("MyHome", controller.dinfo.get("ssid").getAsString());
        assertEquals("wifi-secret", controller.dinfo.get("password").getAsString());
    }
}

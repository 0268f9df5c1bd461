package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.service.UdpService;
import in.org.garnoria.stubs.SLBusController;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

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

/**
 * The local flow from the launcher, offline: Search Devices finds the controller stand-in, its groups
 * show, a group's scenes, nodes and sensors, a scene runs, a node switches, and the status the
 * controller pushes by UDP updates the screen.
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

    @Test
    public void controllerFoundOfflineRunsItsGroupsScenesAndNodes() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnSearchDevices).performClick();
        open(DnssdDiscoveryListActivity.class);

        // other controllers on this machine may answer too: this one is found by its address
        MainActivity main = open(MainActivity.class);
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
}

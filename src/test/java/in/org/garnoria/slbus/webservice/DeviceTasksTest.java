package in.org.garnoria.slbus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.common.functions.CallBackHandlers;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.stubs.SLBusController;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The device tasks against the controller stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTasksTest {

    /** Nothing listens here, so a request to it gets no answer. */
    private static final String SILENT_IP = "/127.0.0.1:9";
    private static SLBusController controller;
    private static String ip;
    private FragmentActivity activity;
    private final Object[] reply = new Object[2];

    @BeforeClass
    public static void startController() throws Exception {
        controller = new SLBusController(0, 3000);
        controller.start();
        ip = "/127.0.0.1:" + controller.getPort();
    }

    @AfterClass
    public static void stopController() {
        controller.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSettingsSmartLiving.setUuid(SLBusController.UUID);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private Object[] run(AsyncTask<Object, ?, ?> task) throws Exception {
        reply[0] = reply[1] = null;
        task.execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void headMessageIsClearedOnTheController() throws Exception {
        controller.dinfo.addProperty("msghead", "Update");
        controller.dinfo.addProperty("msgtext", "New firmware");

        run(new DeleteHeadMsg(activity, ip, SLBusController.UUID, (o, m) -> { reply[0] = o; reply[1] = m; }));
        assertEquals(Boolean.TRUE, reply[0]);
        assertEquals(ip, reply[1]);
        assertEquals("", controller.dinfo.get("msghead").getAsString());
        assertEquals("", controller.dinfo.get("msgtext").getAsString());

        run(new DeleteHeadMsg(activity, SILENT_IP, SLBusController.UUID, (o, m) -> reply[0] = o));
        assertEquals(Boolean.FALSE, reply[0]);
    }

    @Test
    public void timeZoneMismatchIsFoundAndSetFromThePhone() throws Exception {
        TimeZone phone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            controller.tzone = 0;
            assertEquals(Boolean.TRUE, run(new CheckTimeZoneInfoTask(activity, ip, SLBusController.UUID, (o, m) -> reply[0] = o))[0]);

            new SetTimeZoneInDeviceTask(activity, ip, SLBusController.UUID).execute().get(20, TimeUnit.SECONDS);
            assertEquals(330, controller.tzone);
            assertEquals(Boolean.FALSE, run(new CheckTimeZoneInfoTask(activity, ip, SLBusController.UUID, (o, m) -> reply[0] = o))[0]);
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void timeZoneCheckGivesFalseWhenTheControllerDoesNotAnswer() throws Exception {
        assertEquals(Boolean.FALSE, run(new CheckTimeZoneInfoTask(activity, SILENT_IP, SLBusController.UUID, (o, m) -> reply[0] = o))[0]);
    }

    @Test
    public void geoTagIsReadAndAnEmptyReplyWhenTheControllerDoesNotAnswer() throws Exception {
        controller.dinfo.addProperty("geotag", "12.5:77.25");
        run(new getGeoLocationIntoDeviceTask((o, m) -> reply[0] = o, true, activity, ip));
        assertEquals("12.5:77.25", ((JSONObject) reply[0]).getJSONObject("dinfo").getString("geotag"));

        run(new getGeoLocationIntoDeviceTask((o, m) -> reply[0] = o, false, activity, SILENT_IP));
        assertEquals(0, ((JSONObject) reply[0]).length());
    }

    @Test
    public void groupLockPasswordIsStoredOnTheController() throws Exception {
        run(new setGroupLockTask((o, m) -> reply[0] = o, true, activity, ip, 2, SLBusController.UUID, "4321"));
        assertNotNull(reply[0]);
        JSONObject group = new BusCom(activity, SLBusController.UUID).getGroupInfo(ip, BusCom.getStringOfIntegerValue(2),
                SLBusController.UUID, null, activity);
        assertEquals("4321", group.getJSONObject("groupinfo").getString("pw"));

        run(new setGroupLockTask((o, m) -> reply[0] = o, false, activity, SILENT_IP, 2, SLBusController.UUID, "1111"));
        assertEquals(null, reply[0]);
    }

    @Test
    public void multiFunctionDeviceTakesItsTypeFromTheBus() throws Exception {
        Node node = new Node();
        node.setNodeKey(6);
        new BusCom(activity, SLBusController.UUID).getDeviceTypeFromMultiFuncDevice(node, ip, (o, m) -> reply[0] = o);
        await(() -> reply[0] != null);

        assertTrue(CallBackHandlers.populateDeviceTypeFromMultiFuncDeviceResponse(node, (ArrayList<?>) reply[0]));
        assertEquals(8, node.getNodeType());
        assertFalse(CallBackHandlers.populateDeviceTypeFromMultiFuncDeviceResponse(node, new ArrayList<>()));
    }

    @Test
    public void locationControlHandsOnOneFixOnTheMainThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Thread[] thread = new Thread[1];

        new LocationControl(activity, (o, m) -> { reply[0] = o; thread[0] = Thread.currentThread(); }).execute();
        await(() -> !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        locations.simulateLocation(fix);
        await(() -> reply[0] != null);

        assertEquals(12.5, ((Location) reply[0]).getLatitude(), 0);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
    }
}

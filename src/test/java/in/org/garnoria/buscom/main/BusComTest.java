package in.org.garnoria.buscom.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.buscom.model.Sensor;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.webservice.GetSensorDetails;
import in.org.garnoria.slbus.webservice.SetSensorValue;
import in.org.garnoria.slbusdsc.main.DaliphyPkt;
import in.org.garnoria.slbusdsc.main.SLBusDsc;
import in.org.garnoria.stubs.SLBusController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BusCom and its callers against the controller stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BusComTest {

    private static SLBusController controller;
    private static String ip;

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
    public void pointAtController() {
        AppSettings.setString(AppSettings.DNSSD_ADDRESS, "127.0.0.1");
        AppSettingsSmartLiving.setDeviceIpAddress(ip);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void run(AsyncTask<Object, ?, ?> task) throws Exception {
        task.execute().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<DaliphyPkt> packets(String reply) throws Exception {
        return new SLBusDsc().decodePkt(new JSONObject(reply).getJSONObject("dlpkt").getString("ans"));
    }

    private static Node node(int key) {
        Node n = new Node();
        n.setNodeKey(key);
        return n;
    }

    @Test
    public void discoveryFindsTheControllerWithItsGroups() {
        DnssDataDetails found = null;
        for (DnssDataDetails d : new BusCom(null, null).getDnssDeviceList()) {
            if (ip.equals(d.getIpAddress())) found = d;
        }
        assertNotNull(found);
        assertEquals(controller.getAnnouncedName(), found.getDname());
        assertEquals(SLBusController.MAC, found.getRmacid());
        assertEquals(3, found.getGroupList().size());
        assertEquals("G15", found.getGroupList().get(2).getGroupId());
        assertEquals("Main Door", found.getGroupList().get(2).getGroupName());
    }

    @Test
    public void sensorQueryAndSetMakeTheRoundTrip() throws Exception {
        Sensor sensor = new Sensor();
        sensor.setTag("sa0b");
        AtomicReference<Object> got = new AtomicReference<>();
        run(new GetSensorDetails(null, false, sensor, (o, s) -> got.set(o)));
        assertEquals(sensor, got.get());
        assertEquals(Integer.valueOf(4), sensor.getType());
        assertTrue(sensor.IsEnabled());

        run(new SetSensorValue(null, false, null, "55", null, null, "7", sensor, (o, s) -> { }));
        assertEquals("7", controller.sensors.getAsJsonObject("sa0b").get("status").getAsString());
        assertEquals("55", controller.sensors.getAsJsonObject("sa0b").getAsJsonObject("alerts")
                .getAsJsonObject("max").get("level").getAsString());
    }

    @Test
    public void onOffAndLevelReachTheBusAndReadBack() throws Exception {
        BusCom busCom = new BusCom(null, null);
        AtomicReference<String> reply = new AtomicReference<>();
        busCom.setOnNode(1, ip, (o, s) -> reply.set(s));
        await(() -> reply.get() != null);
        assertEquals(254, controller.nodes.get(1).level);
        assertArrayEquals(new int[]{254}, busCom.getNodeStatus(ip, null, new int[]{1 * 2 + 1}));

        reply.set(null);
        busCom.setOffNode(1, ip, (o, s) -> reply.set(s));
        await(() -> reply.get() != null);
        assertArrayEquals(new int[]{0}, busCom.getNodeStatus(ip, null, new int[]{3}));

        busCom.setNodeLevel(1 * 2, 128, ip, null);
        await(() -> controller.nodes.get(1).level == 128);
        // an absent node gives no answer
        assertArrayEquals(new int[]{128, -1}, busCom.getNodeStatus(ip, null, new int[]{3, 40 * 2 + 1}));
    }

    @Test
    public void sceneRecallSetsTheGroupsNodes() throws Exception {
        Scenes allOn = new Scenes();
        allOn.setIpAddress(ip);
        allOn.setGroupValue(1);
        allOn.setScenesKeyValue(0);
        ArrayList<Scenes> list = new ArrayList<>();
        list.add(allOn);
        AtomicReference<String> done = new AtomicReference<>();
        new BusCom(null, null).invokeGroupSceneList(list, (o, s) -> done.set(s));
        await(() -> done.get() != null);
        assertEquals(254, controller.nodes.get(0).level);
        assertEquals(254, controller.nodes.get(8).level);
        assertEquals(0, controller.nodes.get(9).level);
    }

    @Test
    public void nodeTypeAndFadeClassifyUntypedNodes() {
        BusCom busCom = new BusCom(null, null);
        assertArrayEquals(new int[]{100, 8, 0}, busCom.getNodeType(ip, null, new int[]{1, 6 * 2 + 1, 8 * 2 + 1}));
        assertArrayEquals(new int[]{0, 1, 4}, busCom.getNodeFade(ip, null, new int[]{1, 4 * 2 + 1, 2 * 2 + 1}));
    }

    @Test
    public void groupInfoCarriesScenesSensorsAndNodes() throws Exception {
        BusCom busCom = new BusCom(null, null);
        JSONObject g = busCom.getGroupInfo(ip, BusCom.getStringOfIntegerValue(1), null, null, null).getJSONObject("groupinfo");
        assertEquals("Living Room", g.getString("gn"));
        assertEquals("All Off", g.getJSONArray("ss").getJSONObject(1).getString("sn"));
        assertEquals("Motion", g.getJSONArray("is").getJSONObject(0).getString("sa0a"));
        assertEquals("tc", g.getJSONArray("ns").getJSONObject(7).getString("nst"));
        assertTrue(busCom.getGroupInfo(ip, BusCom.getStringOfIntegerValue(2), null, null, null)
                .getJSONObject("groupinfo").has("irmac"));
        assertEquals("fail", busCom.getGroupInfo(ip, BusCom.getStringOfIntegerValue(9), null, null, null)
                .getJSONObject("groupinfo").getString("status"));
    }

    @Test
    public void colourIsSetAndReadAtThePacketsCallersUse() throws Exception {
        BusCom busCom = new BusCom(null, null);
        AtomicReference<String> reply = new AtomicReference<>();
        busCom.setRgbColorForSmartLiving(node(6), ip, 10, 20, 254, (o, s) -> reply.set(s));
        await(() -> reply.get() != null);
        reply.set(null);
        busCom.getRgbCurrentLevel(node(6), ip, (o, s) -> reply.set(s));
        await(() -> reply.get() != null);
        List<DaliphyPkt> p = packets(reply.get());
        assertEquals(10, p.get(3).getAns());
        assertEquals(20, p.get(6).getAns());
        assertEquals(254, p.get(9).getAns());
        assertTrue(p.get(9).checkFlags_IsAnsExpected() && p.get(9).checkFlags_IsAnsReceived());

        reply.set(null);
        busCom.getTypeRgbOrWCT(node(7), ip, (o, s) -> reply.set(s));
        await(() -> reply.get() != null);
        assertEquals(2, packets(reply.get()).get(1).getAns());

        reply.set(null);
        busCom.setTCValue(node(7), ip, 4000, (o, s) -> reply.set(s));
        await(() -> reply.get() != null);
        reply.set(null);
        busCom.getCCTParms(node(7), ip, (o, s) -> reply.set(s));
        await(() -> reply.get() != null);
        p = packets(reply.get());
        assertEquals(250, p.get(3).getAns() << 8 | p.get(4).getAns());
        assertEquals(154, p.get(7).getAns() << 8 | p.get(8).getAns());
        assertEquals(370, p.get(11).getAns() << 8 | p.get(12).getAns());
        assertEquals(0, BusCom.KELVIN_OF_MIREK(0));
    }

    @Test
    public void doorPasswordIsReadChangedAndChecked() throws Exception {
        BusCom busCom = new BusCom(null, null);
        AtomicReference<String> status = new AtomicReference<>();
        busCom.GetDoorPass(12 * 2 + 1, ip, (o, s) -> status.set(s));
        await(() -> status.get() != null);
        assertEquals((2 << 4 | 1) + ":" + (4 << 4 | 3), status.get()); // 1234

        status.set(null);
        busCom.SetDoorPass(12 * 2 + 1, 5, 6, 7, 8, ip, (o, s) -> status.set(s));
        await(() -> status.get() != null);
        assertEquals("Done", status.get());

        status.set(null);
        busCom.OpenDoor(12 * 2 + 1, 1, 2, 3, 4, ip, (o, s) -> status.set(s));
        await(() -> status.get() != null);
        assertEquals("Access Denied", status.get());

        status.set(null);
        busCom.OpenDoor(12 * 2 + 1, 5, 6, 7, 8, ip, (o, s) -> status.set(s));
        await(() -> status.get() != null);
        assertEquals("Done", status.get());
        controller.setDoorPassword(1, 2, 3, 4);
    }

    @Test
    public void aControllerThatDoesNotAnswerGivesEmptyResults() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String dead = "/127.0.0.1:" + port;
        BusCom busCom = new BusCom("{\"dinfo\":{\"fwver\":\"?\"}}", BusCom.getUrl(dead), null, null);
        assertNull(busCom.send(null));
        assertNull(busCom.getJSONFromUrl("http:/" + dead + "/sys/diag/info", null));
        assertEquals(0, busCom.getGroupInfo(dead, '1', null, null, null).length());
        assertArrayEquals(new int[]{-1, -1}, busCom.getNodeStatus(dead, null, new int[]{1, 3}));
        AtomicReference<Object> got = new AtomicReference<>();
        busCom.GetControllerInstanceInfo(new JSONObject("{\"sa0a\":{\"type\":\"?\"}}"), dead, (o, s) -> got.set(o));
        assertEquals(0, ((JSONObject) got.get()).length());
        AtomicReference<String> door = new AtomicReference<>();
        busCom.OpenDoor(25, 1, 2, 3, 4, dead, (o, s) -> door.set(s));
        await(() -> door.get() != null);
        assertEquals("No Reply", door.get());
    }
}

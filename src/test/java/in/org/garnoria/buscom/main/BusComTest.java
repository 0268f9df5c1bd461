/*
 * Checks BusCom's fallback answers when nothing listens at the address it talks to, plus one case
 * where the controller answers but the node is not on its bus. One SLBusController serves the
 * whole class. A free port is found by binding and at once closing a ServerSocket, so connections
 * to that port are refused. Addresses take the form "/host:port", the form BusCom's methods are
 * given.
 */
package in.org.garnoria.buscom.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.org.garnoria.stubs.SLBusController;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BusCom's answers when a controller, or a node on its bus, does not answer; the screens' tests take the answered paths. */
@RunWith(RobolectricTestRunner.class)
public class BusComTest {

    private static SLBusController controller;
    private static String ip;

    @BeforeClass
    public static void startController() throws Exception {
        controller = new SLBusController(0, 0);
        controller.start();
        // The leading slash matches the address form BusCom's methods take, as the refused address
        // below also shows.
        ip = "/127.0.0.1:" + controller.getPort();
    }

    @AfterClass
    public static void stopController() {
        controller.stop();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), and runs the main looper's queued
     * tasks each round so that callbacks posted to the main thread get delivered. Fails if the
     * condition is still false after the last round.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aControllerThatDoesNotAnswerGivesEmptyResults() throws Exception {
        int port;
        // Binding port 0 asks the system for any free port. Closing the socket right away leaves
        // that port with no listener, so every request below gets no reply.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String dead = "/127.0.0.1:" + port;
        BusCom busCom = new BusCom("{\"dinfo\":{\"fwver\":\"?\"}}", BusCom.getUrl(dead), null, null);
        assertNull(busCom.send(null));
        assertNull(busCom.getJSONFromUrl("http:/" + dead + "/sys/diag/info", null));
        // An unreachable controller yields an empty JSON object from getGroupInfo, not null.
        assertEquals(0, busCom.getGroupInfo(dead, '1', null, null, null).length());
        // Each requested status slot comes back as -1 when there is no reply. The next call, to
        // the answering controller, returns 0 for the first slot and -1 for the node it does not
        // have.
        assertArrayEquals(new int[]{-1, -1}, busCom.getNodeStatus(dead, null, new int[]{1, 3}));
        // a controller that answers, with a node absent from its bus
        assertArrayEquals(new int[]{0, -1}, busCom.getNodeStatus(ip, null, new int[]{1, 40 * 2 + 1}));
        AtomicReference<Object> got = new AtomicReference<>();
        // Even with no reply, the callback receives an object: an empty JSONObject.
        busCom.GetControllerInstanceInfo(new JSONObject("{\"sa0a\":{\"type\":\"?\"}}"), dead, (o, s) -> got.set(o));
        assertEquals(0, ((JSONObject) got.get()).length());
        AtomicReference<String> door = new AtomicReference<>();
        // OpenDoor reports through its callback after the call returns, so the string is awaited
        // rather than read at once.
        busCom.OpenDoor(25, 1, 2, 3, 4, dead, (o, s) -> door.set(s));
        await(() -> door.get() != null);
        // "No Reply" is the string OpenDoor hands its callback when the controller never answers.
        assertEquals("No Reply", door.get());
    }
}

/*
 * For each node type, reads a node from SLBusController's group info through BusCom, publishes it
 * in GroupsSelectionFragment's shared LiveData, and opens NodeDetails with the matching Intent
 * extras. It then presses the fragment's main control and polls until the controller's per-node
 * state, and often the Node object too, shows the change. One controller serves all tests. Before
 * each test the shared LiveData is replaced, and the settings are pointed at the controller's
 * address and UUID. The helpers work in the order node, publish, open, with open calling publish
 * so the activity finds the group data it observes.
 */
package in.org.garnoria.slbus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.GroupDataDetails;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.WhiteTunnableActivity;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import androidx.fragment.app.Fragment;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.model.ModeType;
import in.org.garnoria.slbus.ui.IRBlasterNode;
import in.org.garnoria.slbus.ui.NodeDetails;
import in.org.garnoria.stubs.SLBusController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Opens each node type in NodeDetails, as SceneDetailsActivity does, with a node from the controller
 * stand-in's groups, and checks that the fragment's main control reaches the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeDetailsFragmentsTest {

    private static SLBusController controller;
    private static String ip;

    @BeforeClass
    public static void startController() throws Exception {
        controller = new SLBusController(0, 0);
        controller.start();
        ip = "/127.0.0.1:" + controller.getPort();
    }

    @AfterClass
    public static void stopController() {
        controller.stop();
    }

    @Before
    public void pointAtController() {
        GroupsSelectionFragment.finalGroupData = new MutableLiveData<>(); // screens earlier tests left open keep observing the old one
        // Set before each test, because the activities opened below read the controller's address
        // and UUID from these settings.
        AppSettingsSmartLiving.setDeviceIpAddress(ip);
        AppSettingsSmartLiving.setUuid(SLBusController.UUID);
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

    /** The node so named in the stand-in's group gk, read as the app reads groupinfo. */
    private Node node(char gk, String name) throws Exception {
        // Asks the controller for group gk's info the way the app does and takes the "ns" array
        // under "groupinfo". Each entry supplies the name "nn", key "nk" and type "nt".
        JSONArray ns = new BusCom((Activity) null, SLBusController.UUID).getGroupInfo(ip, gk, SLBusController.UUID,
                SLBusController.MAC, null).getJSONObject("groupinfo").getJSONArray("ns");
        for (int i = 0; i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            if (o.getString("nn").equals(name)) {
                Node node = new Node();
                node.setNodeName(name);
                node.setNodeKey(o.getInt("nk"));
                node.setNodeType(o.getInt("nt"));
                // Starting at OFF lets the tests that switch a node on see the change on this Node
                // object as well as on the controller.
                node.setNodeState("OFF");
                return node;
            }
        }
        // A name missing from the group fails here with its name, not later on a null node.
        throw new AssertionError("no node " + name);
    }

    /** Puts the node, alone in its group, into the shared group data, as the groups screen does. */
    private GroupData publish(Node node) {
        GroupDataDetails group = new GroupDataDetails();
        // The node list is a new ArrayList, so unlike singletonList's fixed list it can be
        // changed.
        group.setNodeList(new ArrayList<>(Collections.singletonList(node)));
        GroupData groupData = new GroupData();
        groupData.setUuid(SLBusController.UUID);
        groupData.setIpAddress(ip);
        groupData.setGroup(group);
        ArrayList<GroupData> groups = new ArrayList<>(Collections.singletonList(groupData));
        // The LiveData holds a list of lists of GroupData: one outer entry wrapping a one-group
        // list. setValue is used because the test runs on Robolectric's main thread.
        GroupsSelectionFragment.finalGroupData.setValue(Collections.singletonList(groups));
        // Position 0 selects the only outer entry just published.
        GroupsSelectionFragment.selectedGroupPosition = 0;
        return groupData;
    }

    private NodeDetails open(Node node) {
        GroupData groupData = publish(node);
        // The activity receives the node, its group and the group data under the keys NODE, GROUP
        // and GROUP_DATA.
        Intent intent = new Intent().putExtra("NODE", node).putExtra("GROUP", groupData.getGroup()).putExtra("GROUP_DATA", groupData);
        return Robolectric.buildActivity(NodeDetails.class, intent).setup().get();
    }

    private int level(int key) {
        // Throws NullPointerException if the controller has no node with this key.
        return controller.nodes.get(key).level;
    }

    @Test
    public void onOffImageSwitchesPlugAndFanOn() throws Exception {
        for (String name : new String[]{"Plug", "Fan"}) { // the LED module's fragment is the fan's but for its pictures
            // The node is read afresh on each pass, so each name gets its own key and type from
            // group 1.
            Node node = node('1', name);
            open(node).findViewById(R.id.imageView).performClick();
            // 254 is the level the controller holds for a node switched on; the Node object's own
            // state must also have become ON.
            waitFor(() -> level(node.getNodeKey()) == 254 && "ON".equals(node.getNodeState()));
        }
    }

    @Test
    public void dimmerSendsPercentAsDaliLevel() throws Exception {
        Node node = node('1', "Dimmer");
        SeekBar seekBar = open(node).findViewById(R.id.seekBar);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand; that
        // call is what sends the level.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // 50 percent maps to level 127 (half of 254, rounded down), which both the controller and
        // the Node must hold.
        waitFor(() -> level(node.getNodeKey()) == 127 && node.getNodeLevel() == 127);
    }

    @Test
    public void curtainOpensAndStoresDurationAndDelay() throws Exception {
        Node node = node('1', "Curtain");
        NodeDetails activity = open(node);
        TextView duration = activity.findViewById(R.id.durationValue);
        TextView delay = activity.findViewById(R.id.delayValue);
        // Waits until the controller holds settings for this node before any button is pressed;
        // the final devcfg check reads that same entry.
        waitFor(() -> controller.nodeSettings.containsKey(node.getNodeKey()));
        activity.findViewById(R.id.openBtn).performClick();
        waitFor(() -> level(node.getNodeKey()) == 254);

        duration.performClick();
        // Item 10 of the duration list is shown as "15 seconds"; item 2 of the delay list, below,
        // as "0.4 seconds".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        waitFor(() -> "15 seconds".equals(duration.getText().toString()));
        delay.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The stored devcfg works out to 2 << 6 | 10 = 128 | 10 = 138, built from the list
        // indexes, not the seconds shown.
        waitFor(() -> "0.4 seconds".equals(delay.getText().toString()));
        // duration in bits 0-5, delay in bits 6-7; the duration chosen first is kept
        assertEquals(2 << 6 | 10, controller.nodeSettings.get(node.getNodeKey()).get("devcfg").getAsInt());
    }

    @Test
    public void whiteTunableOpensThePickerThatSwitchesTheNode() throws Exception {
        Node node = node('1', "White Lamp");
        // With type WCT, pressing the image starts WhiteTunnableActivity instead of switching the
        // node directly.
        node.setNodeType8Type(Node.NodeType8Type.WCT);
        NodeDetails activity = open(node);
        activity.findViewById(R.id.imageView).performClick();
        // getNextStartedActivity returns the queued Intent and removes it from the queue.
        // Robolectric does not launch it, so the picker is built by hand from that Intent.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhiteTunnableActivity.class.getName(), picker.getComponent().getClassName());
        Robolectric.buildActivity(WhiteTunnableActivity.class, picker).setup().get()
                .findViewById(R.id.imageView).performClick();
        waitFor(() -> level(node.getNodeKey()) == 254);

        // A caller expecting a result gets "Disable" back, and the picker closes.
        picker.putExtra("DO_NOT_SHOW_BTN", false).putExtra("RESULT_EXPECTED", true);
        // The same Intent with the two extras added opens the picker in its result-returning form.
        WhiteTunnableActivity forResult = Robolectric.buildActivity(WhiteTunnableActivity.class, picker).setup().get();
        forResult.findViewById(R.id.disableBtn).performClick();
        assertTrue(forResult.isFinishing());
        // The result carries "Disable" as the Intent's data string, not as an extra.
        assertEquals("Disable", shadowOf(forResult).getResultIntent().getDataString());

        // a new level in the shared group data redraws the screen
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        // A fresh Node with the same key and level 100, published in place of the first, is a new
        // value on the LiveData the screen observes.
        Node dimmed = node('1', "White Lamp");
        dimmed.setNodeType8Type(Node.NodeType8Type.WCT);
        dimmed.setNodeLevel(100);
        publish(dimmed);
        // Idling runs the pending fragment work, after which mainLayout holds a different fragment
        // instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout));
    }

    @Test
    public void waterLevelShowsTheTankLevel() throws Exception {
        Node node = node('2', "Water Tank");
        // Sets the level on the controller, then reads it back through getNodeStatus as the app
        // would, asking for status slot key * 2 + 1.
        controller.nodes.get(node.getNodeKey()).level = 127;
        node.setNodeLevel(new BusCom((Activity) null, SLBusController.UUID)
                .getNodeStatus(ip, null, new int[]{node.getNodeKey() * 2 + 1})[0]);
        node.setNodeState("ON");
        // Level 127 out of 254 is shown as "50%".
        assertEquals("50%", ((TextView) open(node).findViewById(R.id.dimPercent)).getText().toString());
    }

    @Test
    public void acPowerAndModeReachTheController() throws Exception {
        Node node = node('2', "AC");
        NodeDetails activity = open(node);
        // Waits until the controller holds AC state for the node, so the mode assertion later
        // reads an existing entry.
        waitFor(() -> controller.acStates.containsKey(node.getNodeKey()));
        activity.findViewById(R.id.powerBtn).performClick();
        waitFor(() -> level(node.getNodeKey()) == 254 && "ON".equals(node.getNodeState()));
        activity.findViewById(R.id.acModeBtn).performClick();
        // The mode dialog lists its items in AcMode order, so COOL's ordinal is its item index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ModeType.AcMode.COOL.ordinal());
        // NodeDetails.modeType is static, so the mode chosen on the screen is visible here without
        // going through the activity.
        waitFor(() -> ModeType.AcMode.COOL.equals(NodeDetails.modeType.getAcMode()));
        assertEquals(ModeType.AcMode.COOL.ordinal(), controller.acStates.get(node.getNodeKey()).get("mode").getAsInt());
        assertEquals("COOL", ((TextView) activity.findViewById(R.id.modeValue)).getText().toString());
    }

    /**
     * Waits for the IR key list to exist and hold 3 entries, clicks the first one, then waits for
     * exactly one new code in irSent, which must be "0".
     */
    private void sendFirstIrKey(Activity activity) throws Exception {
        waitFor(() -> activity.findViewById(R.id.irKeyList) != null
                && ((ListView) activity.findViewById(R.id.irKeyList)).getCount() == 3);
        ListView keys = activity.findViewById(R.id.irKeyList);
        // Counts the codes already sent, so only the one this click adds is checked.
        int sent = controller.irSent.size();
        shadowOf(keys).performItemClick(0);
        waitFor(() -> controller.irSent.size() == sent + 1 && "0".equals(controller.irSent.get(sent)));
    }

    @Test
    public void irRemoteSendsTheChosenKey() throws Exception {
        // the virtual node GroupsSelectionFragment adds for a group with "irmac"
        Node node = new Node();
        node.setNodeName("IR REMOTE");
        node.setNodeKey(64);
        node.setNodeType(201);
        node.setNodeState("ON");
        // With no group-info lookup, this node reaches NodeDetails only through the extras and the
        // published group.
        sendFirstIrKey(open(node));
    }

    @Test
    public void irBlasterNodeSendsTheChosenKey() throws Exception {
        Node node = node('2', "IR Blaster");
        // IRBlasterNode takes its node under the lower-case extra "node", unlike NodeDetails'
        // "NODE".
        sendFirstIrKey(Robolectric.buildActivity(IRBlasterNode.class, new Intent().putExtra("node", node)).setup().get());
    }
}

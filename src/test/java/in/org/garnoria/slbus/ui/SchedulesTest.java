/*
 * Walks node and scene schedules from the details screens through list, editor and delete screens,
 * and reads the controller's event table slot by slot to check what each save or delete wrote.
 * Every test gets a new controller and new static group LiveData in startController. The device
 * address and UUID are also put into AppSettingsSmartLiving for screens that read them from
 * settings. The screens do their controller work in AsyncTasks, so after each click that talks to
 * the controller the test calls drain before asserting.
 */
package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.GroupDataDetails;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.stubs.SLBusController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Node and scene schedules on the controller stand-in's tevents: each screen started with the
 * Intent the screen before it builds, rows and buttons clicked as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    private SLBusController controller;
    private String ip;

    @Before
    public void startController() throws Exception {
        GroupsSelectionFragment.finalGroupData = new MutableLiveData<>(); // screens earlier tests left open keep observing the old one
        controller = new SLBusController(0, 0);
        controller.start();
        ip = "/127.0.0.1:" + controller.getPort();
        // Screens that take the address from settings instead of their Intent reach this
        // controller only through these two values.
        AppSettingsSmartLiving.setDeviceIpAddress(ip);
        AppSettingsSmartLiving.setUuid(SLBusController.UUID);
    }

    @After
    public void stopController() {
        controller.stop();
    }

    /** Lets the AsyncTasks started so far finish, then runs their results on the main thread. */
    private static void drain() throws InterruptedException {
        // Three rounds cover a task whose result handler starts another task, which in turn may
        // start a third.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs jobs in order, so once this no-op counts down, every task
            // queued before it has finished its background work; idling the main looper then runs
            // the callbacks they posted.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // The result of await is not checked, so after 20 seconds the loop moves on whether or
            // not the queue emptied.
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the screen that activity started last, as Android would, and lets it load. */
    private static <T extends Activity> ActivityController<T> next(Activity activity, Class<T> type) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        drain();
        return started;
    }

    private static View row(Activity list, int position) {
        ListView rows = list.findViewById(R.id.listview);
        // Under Robolectric a ListView creates no child views until it is laid out, so this fixed
        // 480 by 800 layout is needed before getChildAt returns a row; only rows that fit in that
        // height can be fetched.
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(position);
    }

    private JsonObject event(int slot) {
        // Returns the element held in the controller's table itself, so addProperty on it changes
        // what the controller holds, as slot 15 relies on later.
        return controller.tevents.get(slot).getAsJsonObject();
    }

    private static int phoneOffsetMinutes() {
        Calendar c = Calendar.getInstance();
        // Both offsets are in milliseconds, so dividing by 60000 gives minutes east of UTC; for
        // UTC+5:30 with no daylight saving that is 19,800,000 / 60000 = 330.
        return (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
    }

    @Test
    public void nodeScheduleIsAddedAfterTheTimeZoneSyncEditedAndDeleted() throws Exception {
        // One hour ahead of the phone, so the first save must raise the time zone mismatch dialog.
        controller.tzone = phoneOffsetMinutes() + 60;
        Node sw = new Node();
        sw.setNodeName("Switch");
        sw.setNodeKey(0);
        sw.setNodeType(100);
        sw.setNodeState("OFF");
        GroupDataDetails group = new GroupDataDetails();
        group.setNodeList(new ArrayList<>(Collections.singletonList(sw)));
        GroupData groupData = new GroupData();
        groupData.setUuid(SLBusController.UUID);
        groupData.setIpAddress(ip);
        groupData.setGroup(group);
        GroupsSelectionFragment.finalGroupData.setValue(Collections.singletonList(new ArrayList<>(Collections.singletonList(groupData))));
        GroupsSelectionFragment.selectedGroupPosition = 0;
        NodeDetails details = Robolectric.buildActivity(NodeDetails.class,
                new Intent().putExtra("NODE", sw).putExtra("GROUP", group).putExtra("GROUP_DATA", groupData)).setup().get();
        details.findViewById(R.id.schedulerView).performClick();

        // slot 0 holds the dimmer's event, slot 1 a scene's: nothing listed, slot 2 is free
        SchedularNodeListActivity list = next(details, SchedularNodeListActivity.class).get();
        assertEquals("Switch", ((TextView) list.findViewById(R.id.nameValue)).getText().toString());
        assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getCount());
        list.findViewById(R.id.addNewScheBtn).performClick();
        SchedularAddOrEditActivity add = next(list, SchedularAddOrEditActivity.class).get();
        // Clicking Sunday turns that day off; the stored flags below show it as bit 0 cleared.
        add.findViewById(R.id.sunBtn).performClick();
        // The hour shown in the editor is read before saving so it can be compared with what lands
        // in slot 2.
        int hr = Integer.parseInt(((TextView) add.findViewById(R.id.hrValueTv)).getText().toString());
        add.findViewById(R.id.setSchedularBtn).performClick();
        assertEquals("Time Zone Mismatch", ((TextView) ShadowDialog.getLatestDialog().findViewById(com.example.core.R.id.title)).getText().toString());
        // OK syncs the controller to the phone's zone and then saves, which is why tzone equals
        // the phone's offset afterwards and the hour is stored as shown.
        ShadowDialog.getLatestDialog().findViewById(com.example.core.R.id.okBtn).performClick();
        drain();
        assertEquals(phoneOffsetMinutes(), controller.tzone);
        // the switch is off: command byte (key*2+1) with OFF (6), enabled on every day but Sunday
        assertEquals(hr, event(2).get("hr").getAsInt());
        assertEquals(1, event(2).get("byte1").getAsInt());
        assertEquals(6, event(2).get("byte2").getAsInt());
        // 0xFE is 255 with only bit 0 cleared, matching the Sunday click above.
        assertEquals(0xFE, event(2).get("tflg").getAsInt());

        ActivityController<SchedularNodeListActivity> listController = next(add, SchedularNodeListActivity.class);
        // A second started activity here would mean the editor navigated back more than once.
        assertNull(shadowOf(add).getNextStartedActivity()); // saved once
        list = listController.get();
        // Pausing and resuming makes the list reload, which is when the new schedule shows up as
        // row 0.
        listController.pause().resume();
        drain();
        assertEquals(1, list.getSupportFragmentManager().getFragments().size());
        row(list, 0).performClick();
        SchedularAddOrEditActivity edit = next(list, SchedularAddOrEditActivity.class).get();
        assertEquals("Edit a Schedule", ((TextView) edit.findViewById(R.id.schedularScrTitle)).getText().toString());
        // The minute is read from the table rather than the screen, since the edit must move the
        // stored value by one.
        int min = event(2).get("min").getAsInt();
        edit.findViewById(R.id.minPlusBtn).performClick();
        edit.findViewById(R.id.setSchedularBtn).performClick(); // zones agree now: saved at once
        drain();
        // Wraps at the hour: a stored minute of 59 becomes 0 after one plus click; byte1 staying 1
        // shows the edit kept the command.
        assertEquals((min + 1) % 60, event(2).get("min").getAsInt());
        assertEquals(1, event(2).get("byte1").getAsInt());

        list = next(edit, SchedularNodeListActivity.class).get();
        // The true result means a listener consumed the long press.
        assertTrue(row(list, 0).performLongClick()); // the delete dialog alone, no editor on release
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        drain();
        // Deleting clears the slot's flags to 0 rather than removing the slot, and the list then
        // starts itself again to show the change.
        assertEquals(0, event(2).get("tflg").getAsInt());
        assertEquals(SchedularNodeListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullTableOffersTheDeleteListThenSceneScheduleIsAddedAndEdited() throws Exception {
        controller.tzone = phoneOffsetMinutes();
        // Slots 2 to 15 get enabled, every-day events so that, with slots 0 and 1 already taken,
        // none of the 16 is free.
        for (int slot = 2; slot < 16; slot++) {
            controller.tevents.set(slot, JsonParser.parseString("{\"id\":" + slot + ",\"hr\":6,\"min\":0,\"sec\":0,\"byte1\":5,\"byte2\":5,\"tflg\":255}"));
        }
        event(15).addProperty("tflg", 0x80); // enabled, on no day
        Scenes allOn = new Scenes();
        allOn.setScenesName("All On");
        allOn.setScenesKeyValue(0);
        allOn.setGroupValue(1);
        allOn.setIpAddress(ip);
        allOn.setUuid(SLBusController.UUID);
        SceneDetails details = Robolectric.buildActivity(SceneDetails.class,
                new Intent().putExtra("SCENES", new ArrayList<>(Collections.singletonList(allOn)))).setup().get();
        details.findViewById(R.id.sceneScheduleBtn).performClick();

        // slot 1 is this scene's (group 1: byte1 131, GO TO SCENE 0: byte2 16); no slot is free
        ActivityController<SchedularSceneListActivity> listController = next(details, SchedularSceneListActivity.class);
        SchedularSceneListActivity list = listController.get();
        assertEquals(1, ((ListView) list.findViewById(R.id.listview)).getCount());
        list.findViewById(R.id.addNewScheBtn).performClick();
        SchedularSceneAddOrEditActivity add = next(list, SchedularSceneAddOrEditActivity.class).get();
        add.findViewById(R.id.setSchedularBtn).performClick();
        assertEquals("Max Limit Reached", ((TextView) ShadowDialog.getLatestDialog().findViewById(com.example.core.R.id.title)).getText().toString());
        // With no free slot the save offers the delete list instead of writing anything; Yes
        // starts it.
        ShadowDialog.getLatestDialog().findViewById(com.example.core.R.id.yesBtn).performClick();

        SchedulerDeleteListActivity delete = next(add, SchedulerDeleteListActivity.class).get();
        ListView rows = delete.findViewById(R.id.deleteScheduleList);
        // The delete list shows every slot of the table, the dimmer's and other events as well as
        // this scene's.
        assertEquals(16, rows.getCount());
        View sceneRow = rows.getAdapter().getView(1, null, rows);
        assertEquals("G1-S0 7:0", ((TextView) sceneRow.findViewById(R.id.nodeInfo)).getText().toString());
        sceneRow.performClick();
        // The view is fetched again after the click, and its checkbox shows checked, so the
        // checked state is kept in the adapter and not only in the clicked view.
        ImageView box = rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkBox);
        assertEquals(R.drawable.checked, shadowOf(box.getDrawable()).getCreatedFromResId());
        delete.findViewById(R.id.deleteBtn).performClick();
        drain();
        assertEquals(0, event(1).get("tflg").getAsInt());

        // back on the list, which reloads on resume: slot 1 is free now
        listController.pause().resume();
        drain();
        assertEquals(1, list.getSupportFragmentManager().getFragments().size());
        list.findViewById(R.id.addNewScheBtn).performClick();
        add = next(list, SchedularSceneAddOrEditActivity.class).get();
        // Slot 1 is now the only free slot, so the new schedule must be written there.
        add.findViewById(R.id.setSchedularBtn).performClick();
        drain();
        assertEquals(131, event(1).get("byte1").getAsInt());
        assertEquals(16, event(1).get("byte2").getAsInt());
        // 255 sets every flag: enabled, on every day.
        assertEquals(255, event(1).get("tflg").getAsInt());

        list = next(add, SchedularSceneListActivity.class).get();
        assertTrue(row(list, 0).performLongClick()); // the delete dialog alone, no editor on release
        row(list, 0).performClick();
        // The zones are set apart again before the editor is built, so this save goes through the
        // sync dialog as in the node test.
        controller.tzone = phoneOffsetMinutes() + 60;
        SchedularSceneAddOrEditActivity edit = next(list, SchedularSceneAddOrEditActivity.class).get();
        // Toggling on/off clears bit 7, the enable bit going by the 0x80 case above, which gives
        // the 0x7F checked below.
        edit.findViewById(R.id.onOffSchedular).performClick();
        edit.findViewById(R.id.setSchedularBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.example.core.R.id.okBtn).performClick();
        drain();
        assertEquals(SchedularSceneListActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(edit).getNextStartedActivity()); // saved once
        assertEquals(0x7F, event(1).get("tflg").getAsInt());
        assertEquals(131, event(1).get("byte1").getAsInt());
    }

    @Test
    public void aScheduleListReplyThatIsNotJsonEndsTheLoading() throws Exception {
        // Port 0 lets the system pick a free port; the server answers every path with an HTML page
        // and status 200, so only the body is wrong.
        HttpServer errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPage.start();
        try {
            // The list screen takes the device address from settings, so pointing it here sends
            // its load to the HTML page.
            AppSettingsSmartLiving.setDeviceIpAddress("/127.0.0.1:" + errorPage.getAddress().getPort());
            Scenes allOn = new Scenes();
            allOn.setGroupValue(1);
            Robolectric.buildActivity(SchedularSceneListActivity.class,
                    new Intent().putExtra("SCENES", new ArrayList<>(Collections.singletonList(allOn)))).setup();
            drain();
            // A body that cannot be parsed must still close the loading dialog rather than leave
            // it showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            errorPage.stop(0);
        }
    }
}

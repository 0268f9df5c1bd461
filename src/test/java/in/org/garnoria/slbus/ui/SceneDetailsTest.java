/*
 * Drives the scene screens against a running SLBusController. One test starts SceneDetails with a
 * scene Intent, clicks run and then schedules, and checks the controller's node levels and the
 * next started Intent. The other seeds the static group data in GroupsSelectionFragment, opens
 * SceneDetailsActivity and waits for its sensors to be filled in. Each test stops the controller
 * in finally, so a failed assertion still frees it, and waiting goes through
 * SensorDetailsActivityTest.await, which idles the main looper while it polls.
 */
package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.MutableLiveData;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.GroupDataDetails;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.stubs.SLBusController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneDetailsTest {

    @Test
    public void sceneRunsOnTheControllerAndOpensItsSchedules() throws Exception {
        SLBusController controller = new SLBusController(0, 3000);
        controller.start();
        // Both nodes are reset to 0 first, so reaching 254 later can only come from the scene run
        // and not from their starting levels.
        controller.nodes.get(0).level = 0;
        controller.nodes.get(8).level = 0;
        try {
            // as SceneDetailsActivity starts it on a scene's long press
            Scenes allOn = new Scenes();
            allOn.setScenesName("All On");
            allOn.setScenesKeyValue(0);
            allOn.setGroupValue(1);
            allOn.setIpAddress("/127.0.0.1:" + controller.getPort());
            allOn.setUuid(SLBusController.UUID);
            ArrayList<Scenes> scenes = new ArrayList<>();
            scenes.add(allOn);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneDetails.class);
            intent.putExtra("SCENES", scenes);
            intent.putExtra("GROUP_NAME", "Living Room");
            SceneDetails activity = Robolectric.buildActivity(SceneDetails.class, intent).setup().get();

            activity.findViewById(R.id.runSceneBtn).performClick();
            // The command goes out off the main thread, so the levels are polled instead of
            // checked right after the click.
            SensorDetailsActivityTest.await(() -> controller.nodes.get(0).level == 254 && controller.nodes.get(8).level == 254);

            activity.findViewById(R.id.sceneScheduleBtn).performClick();
            Intent schedules = shadowOf(activity).getNextStartedActivity();
            assertEquals(SchedularSceneListActivity.class.getName(), schedules.getComponent().getClassName());
            // The schedules screen is handed the same scene list it was started with, so its first
            // entry is still All On.
            assertEquals("All On", ((ArrayList<Scenes>) schedules.getSerializableExtra("SCENES")).get(0).getScenesName());
        } finally {
            controller.stop();
        }
    }

    @Test
    public void groupWithASensorlessPartOnAnotherControllerUpdatesEverySensor() throws Exception {
        SLBusController controller = new SLBusController(0, 3000);
        controller.start();
        try {
            String ip = "/127.0.0.1:" + controller.getPort();
            GroupData living = new GroupData();
            living.setGroupName("Living Room");
            living.setGroupId("G1");
            living.setUuid(SLBusController.UUID);
            living.setIpAddress(ip);
            // The living-room part is filled from the controller's own reply for group '1' through
            // parseData; the cast fixes which constructor the bare null selects.
            living.setGroup(GroupsSelectionFragment.parseData(new BusCom((Activity) null, SLBusController.UUID)
                    .getGroupInfo(ip, '1', SLBusController.UUID, SLBusController.MAC, null)));
            GroupData sensorless = new GroupData();
            sensorless.setUuid(SLBusController.UUID);
            sensorless.setIpAddress(ip);
            sensorless.setGroup(new GroupDataDetails());
            sensorless.getGroup().setNodeList(new ArrayList<>());
            // This second part has a node list but a null sensor list, so the activity must cope
            // with a part that adds no sensors.
            sensorless.getGroup().setSenList(null);
            sensorless.getGroup().setResultSet(true);
            // The activity reads its groups from this static LiveData: the outer list holds one
            // entry, the inner list holds both parts, and position 0 selects that entry.
            GroupsSelectionFragment.finalGroupData = new MutableLiveData<>(Collections.singletonList(new ArrayList<>(Arrays.asList(living, sensorless))));
            GroupsSelectionFragment.selectedGroupPosition = 0;

            Robolectric.buildActivity(SceneDetailsActivity.class, new Intent()).setup();
            // The count is checked right after setup, while each sensor's type arrives later from
            // the controller, hence the wait below.
            assertEquals(3, living.getGroup().getSenList().size());
            SensorDetailsActivityTest.await(() -> living.getGroup().getSenList().stream().allMatch(s -> s.getType() != null));
        } finally {
            controller.stop();
        }
    }
}

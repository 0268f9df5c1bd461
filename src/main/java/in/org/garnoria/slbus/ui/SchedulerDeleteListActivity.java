/*
 * Shows the schedules of one node or one scene so the user can tick some and delete them. onCreate
 * reads the NODE or SCENE extra and fills the header. It then takes the schedule list that the
 * matching list activity keeps in its static allSchedules field. onStart turns each Tevents entry
 * into a Schedules row for SchedulerListAdapter. The delete button reads the ticked ids back from
 * that adapter and starts one DeleteScheduleTask per id, so onStart must have set the adapter
 * before any click.
 */
package in.org.garnoria.slbus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.adapter.SchedulerListAdapter;
import in.org.garnoria.slbus.common.DeleteScheduleTask;
import in.org.garnoria.slbus.common.NodeUtils;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.Schedules;
import in.org.garnoria.slbus.model.Tevents;

import java.util.ArrayList;
import java.util.List;

public class SchedulerDeleteListActivity extends BaseActivity  implements AppConstrants  {

	private Node node;
	private Scenes scenes;
	
	private String deviceName, deviceType;
	private SchedulerListAdapter adapter;
	private ListView listSchedule;
	
	private List<Tevents> fetchedSchedules;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduler_remove_activity);

		// Starts empty so that onStart builds an empty list when the intent carries neither extra.
		fetchedSchedules = new ArrayList<Tevents>();
		if (getIntent().hasExtra("NODE")) {
			node = (Node) getIntent().getSerializableExtra("NODE");
			deviceName = node.getNodeName();
			deviceType = NodeDetails.getNodeType(node.getNodeType());
			
			((TextView) findViewById(R.id.nameValue)).setText(deviceName);
			((TextView) findViewById(R.id.typeValue)).setText(deviceType);
			((TextView) findViewById(R.id.nodeLevel)).setText("");

			((ImageView) findViewById(R.id.nodeIcon)).setImageResource(NodeUtils.getNodeImage(node));

			// Takes the list object held by the node list screen, not a copy, so the rows show
			// whatever that screen last stored.
			fetchedSchedules =  SchedularNodeListActivity.allSchedules;
		}
		
		// Checked after NODE, so if both extras are present the scene header and scene schedules
		// are used.
		if (getIntent().hasExtra("SCENE")) {
			scenes = (Scenes) getIntent().getSerializableExtra("SCENE");
			
			deviceName = scenes.getScenesName();
			deviceType = "SCENE";
			
			((TextView) findViewById(R.id.nameValue)).setText(deviceName);
			((TextView) findViewById(R.id.typeValue)).setText(deviceType);

			((TextView) findViewById(R.id.nodeLevel)).setText("");
			((ImageView) findViewById(R.id.nodeIcon)).setImageResource(R.drawable.scene_control_on_screen3_v2);
			
			fetchedSchedules =  SchedularSceneListActivity.allSchedules;
		}
	
		listSchedule = (ListView) findViewById(R.id.deleteScheduleList);

		findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentObj = new Intent(SchedulerDeleteListActivity.this, SettingActivity.class);
				intentObj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// node stays null when this screen was opened for a scene.
				intentObj.putExtra("NODE", node);
				startActivity(intentObj);
			}
		});

		findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String>  schedulesToDelete = adapter.getSelectedSchedules();
				
				if (schedulesToDelete.size() == 0) {
					DialogUtils.showAlertDialog(SchedulerDeleteListActivity.this, "Max Limit Reached", "Please select event for delete.", "OK", R.drawable.alert_icon, null);					
				} else {
					// Each selected entry is parsed as a decimal id, and a non-numeric entry makes
					// Integer.parseInt throw. Only the id is set on each Tevents, and every task
					// runs on its own. The screen finishes right after starting them and does not
					// wait for their results.
					for (int i=0; i < schedulesToDelete.size(); i++) {
						Tevents tevent = new Tevents();
						tevent.setId(Integer.parseInt(schedulesToDelete.get(i)));
						
						DeleteScheduleTask deleteScheduleTask = new DeleteScheduleTask(tevent, SchedulerDeleteListActivity.this, node);
						deleteScheduleTask.execute();
					}
					SchedulerDeleteListActivity.this.finish();
				}
			
			}
		});

		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SchedulerDeleteListActivity.this.finish();
			}
		});		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Rebuilt on every start, so returning to this screen refreshes the rows from the shared
		// list and drops earlier ticks.
		List<Schedules> schedules = new ArrayList<Schedules>();
		
		for (int i=0; i < fetchedSchedules.size(); i++) {
			
			Tevents tevent = fetchedSchedules.get(i);
			
			Schedules schedule = new Schedules();
			schedule.setId(tevent.getId());
			
			int encodedNodeNo = tevent.getByte1();
			// Values above 128 give a group/scene title. For example, byte1 133 gives 133-128-1 =
			// 4, halved to G2, and byte2 19 gives S3, so the title is G2-S3 followed by
			// hour:minute, and no status is set. Otherwise byte1 10 gives N5.
			if (encodedNodeNo > 128) {
				encodedNodeNo = encodedNodeNo - 128 - 1;
				schedule.setTitle("G"+(encodedNodeNo/2)+"-S"+(tevent.getByte2()-16)+" "+tevent.getHr()+":"+tevent.getMin());
			} else {
				schedule.setTitle("N"+(encodedNodeNo/2)+" "+tevent.getHr()+":"+tevent.getMin());
				
				// byte2 5 shows ON, and 6 or 0 shows OFF. Any other value shows a share of 254
				// using integer division, so 127 gives 50%.
				int event = tevent.getByte2();
				if (event == 5) { 
					schedule.setStatus("ON");
				} else if (event == 6 || event == 0x00) {
					schedule.setStatus("OFF");
				} else {
					int percentage = event * 100 / 254;
					schedule.setStatus(percentage+"%");
				}
			}
			
			// Bit 0 is Sunday and bit 6 is Saturday. For example, tflg 0x41 builds SUN,SAT, and
			// the trim below leaves SUN,SAT. A zero mask leaves an empty string, which the length
			// check skips.
			int days = tevent.getTflg();
			schedule.setDays("");
			if (((days >> 0) & 0x01) == 0x01) {
				schedule.setDays(schedule.getDays()+"SUN,");
			}
			if (((days >> 1) & 0x01) == 0x01) {
				schedule.setDays(schedule.getDays()+"MON,");
			}
			if (((days >> 2) & 0x01) == 0x01) {
				schedule.setDays(schedule.getDays()+"TUE,");
			}
			if (((days >> 3) & 0x01) == 0x01) {
				schedule.setDays(schedule.getDays()+"WED,");
			}
			if (((days >> 4) & 0x01) == 0x01) {
				schedule.setDays(schedule.getDays()+"THU,");
			}
			if (((days >> 5) & 0x01) == 0x01) {
				schedule.setDays(schedule.getDays()+"FRI,");
			}
			if (((days >> 6) & 0x01) == 0x01) {
				schedule.setDays(schedule.getDays()+"SAT,");
			}
			
			if (schedule.getDays().length() > 0) {
				schedule.setDays(schedule.getDays().substring(0, schedule.getDays().length() - 1));
			}
			
			schedules.add(schedule);
		}
		
		adapter = new SchedulerListAdapter(this, schedules);
		listSchedule.setAdapter(adapter);
		
		
		// Uses the app name label when no Dname is stored; otherwise the title shown is
		// SceneDetailsActivity.groupName.
		String title;
		if (AppSettingsSmartLiving.getDname() == null) {
			 title = getResources().getString(R.string.application_name_lbl);
		} else {
			title = AppSettingsSmartLiving.getDname();
			title.split("!!##");
			title = SceneDetailsActivity.groupName;
		}
		((TextView) findViewById(R.id.appTitle)).setText(title);
		
	}
}

/*
 * Shows the schedules of one scene. onCreate reads the SCENES extra, fills in the header and wires
 * the settings and add buttons. onResume puts a fresh SchedularSceneListFragment, with the scenes
 * as an argument, into R.id.mainView each time the screen returns to the foreground. The add
 * button passes addScenePos to the add/edit screen as the slot for the new schedule.
 */
package in.org.garnoria.slbus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.SchedularSceneListFragment;
import in.org.garnoria.slbus.model.Tevents;

import java.util.ArrayList;
import java.util.List;

public class SchedularSceneListActivity extends BaseActivity implements AppConstrants{
	
	/**
	 * Static, so the list outlives any one instance and is shared by every instance of this
	 * activity.
	 */
	public static List<Tevents> allSchedules = new ArrayList<Tevents>();
	/**
	 * Sent as ADD_SCHE_POS_VALUE; a null or negative value makes the add screen show its max-limit
	 * dialog. Nothing in this class assigns it.
	 */
	public Integer addScenePos = null;
	private ArrayList<Scenes> scenes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedular_list_activity);
		
		if(getIntent().hasExtra("SCENES")){
			scenes = (ArrayList<Scenes>) getIntent().getSerializableExtra("SCENES");
		}
		
		// Only the first scene's name is shown; an empty or missing list leaves the name view as
		// laid out.
		if(scenes != null && scenes.size() > 0){
			((TextView)findViewById(R.id.nameValue)).setText(""+scenes.get(0).getScenesName());
		}
		
		((TextView)findViewById(R.id.typeValue)).setText("SCENE");
		
		((ImageView) findViewById(R.id.nodeIcon)).setImageResource(R.drawable.scene_control_on_screen3_v2);
	  
		if (AppSettingsSmartLiving.getDname() != null) {
			AppSettingsSmartLiving.getDname().split("!!##");
			((TextView) findViewById(R.id.appTitle)).setText(SceneDetailsActivity.groupName);
		} else {
			((TextView) findViewById(R.id.appTitle)).setText(getResources().getString(R.string.application_name_lbl));
		}

		findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SchedularSceneListActivity.this, SettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("NODE", scenes);
				startActivity(intent);			
			}
		});
		
		findViewById(R.id.addNewScheBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SchedularSceneListActivity.this, SchedularSceneAddOrEditActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("ADD_SCHE_POS_VALUE", addScenePos);
				intent.putExtra("SCENES", scenes);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Replacing the fragment on every resume rebuilds the list, so it is reloaded after returning
	 * from the add/edit or delete screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//add fragment
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Initialize the new framgent with required attributes
		SchedularSceneListFragment fragment = SchedularSceneListFragment.newInstance();
		fragment.setRetainInstance(false);
		Bundle args = new Bundle();	
		args.putSerializable("SCENES", scenes);
		fragment.setArguments(args);
		
		// replace drops any fragment already in mainView, so repeated resumes do not stack copies.
		transaction.replace(R.id.mainView, fragment, "SCHEDULAR_LIST_FRAGMENT");
		transaction.commit();
	}
	
}

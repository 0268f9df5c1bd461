/*
 * Lets the user create a timed schedule for a scene, or edit an existing one, and sends it to the
 * device as a JSON "tinfo" set request. onCreate reads the intent extras (the scene list, a free
 * slot position or an existing event), fills in the hour, minute and day flags, and wires the
 * buttons; each toggle flips a boolean field and redraws through setSchedularOnOffUi. The set
 * button runs setSchedular, which packs the flags into tflg and starts AddEditSceneSchedularTask.
 * A time zone check started in onCreate sets isTimeZoneDiffrent, which decides whether the set
 * button first shows a sync prompt.
 */
package in.org.garnoria.slbus.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.Tevents;
import in.org.garnoria.slbus.webservice.CheckTimeZoneInfoTask;
import in.org.garnoria.slbus.webservice.SetTimeZoneInDeviceTask;

import java.util.ArrayList;
import java.util.Calendar;

public class SchedularSceneAddOrEditActivity extends BaseActivity implements AppConstrants{
	
	/**
	 * Request code passed to startActivityForResult when the delete list is opened because no slot
	 * is free.
	 */
	private static final int DELETE_SCHEDULES = 1000;
	private ArrayList<Scenes> scenes;
	/**
	 * isEditSchedular becomes true only when EVENT_DETAILS carries an event; isOnSchedular becomes
	 * the TFLG_ENABLE bit of tflg when the schedule is saved.
	 */
	private boolean isEditSchedular = false, isOnSchedular = true;	
	/**
	 * addSchedularPos is the event id used for a new schedule; null or negative sends setSchedular
	 * to the "Max Limit Reached" dialog instead. editSchedularPos holds the edited event's id.
	 */
	Integer addSchedularPos = null, editSchedularPos = null;
	private Tevents tevents = null;
	/**
	 * Every day starts selected, so a new schedule covers the whole week unless the user deselects
	 * days.
	 */
	private boolean isSun = true, isMon = true, isTue = true, isWed = true, isThu = true, isFri = true, isSat = true;
	
	/*
	 * TFLG_ENABLE=128
	TFLG_SUN = 1
	TFLG_MON = 2
	TFLG_TUE = 4
	TFLG_WED = 8
	TFLG_THU = 16
	TFLG_FRI = 32
	TFLG_SAT = 64
	 * 
	 */
	int TFLG_ENABLE=128, TFLG_SAT = 64, TFLG_FRI = 32, TFLG_THU = 16,TFLG_WED = 8,TFLG_TUE = 4, TFLG_MON = 2, TFLG_SUN = 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedular_add_activity);
		
		//check time zone info
		new CheckTimeZoneInfoTask(this, AppSettingsSmartLiving.getDeviceIpAddress(), AppSettingsSmartLiving.getUuid(), new CallBack() {
			
			@Override
			public void onCallback(Object data, String message) {
				// Until this callback runs, isTimeZoneDiffrent keeps its initial false, so a set
				// press before the check returns saves without the sync prompt.
				isTimeZoneDiffrent = (Boolean) data;							
			}
		}).execute();
		
		if (AppSettingsSmartLiving.getDname() != null) {
			AppSettingsSmartLiving.getDname().split("!!##");
			((TextView) findViewById(R.id.appTitle)).setText(SceneDetailsActivity.groupName);
		} else {
			((TextView) findViewById(R.id.appTitle)).setText(getResources().getString(R.string.application_name_lbl));
		}
		
		
		// The -1 default applies only if the extra exists but cannot be read as an int; a missing
		// extra leaves addSchedularPos null.
		if(getIntent().hasExtra("ADD_SCHE_POS_VALUE")){
			addSchedularPos = getIntent().getIntExtra("ADD_SCHE_POS_VALUE", -1);
		}
		
				
		if (getIntent().hasExtra("SCENES")) {
			scenes = (ArrayList<Scenes>) getIntent().getSerializableExtra("SCENES");
		}
		 
		// The first scene in the list is the one being scheduled; its name, group value and key
		// value are all read from index 0.
		if(scenes != null && scenes.size() > 0){
			((TextView)findViewById(R.id.nameValue)).setText(""+scenes.get(0).getScenesName());
		}
		((TextView)findViewById(R.id.typeValue)).setText("SCENE");
		((ImageView) findViewById(R.id.nodeIcon)).setImageResource(R.drawable.scene_control_on_screen3_v2);
				
		//default date and time
		Calendar cal = Calendar.getInstance();
		// A new schedule starts at the current local time, in 24-hour form (0-23).
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		
		((TextView)findViewById(R.id.hrValueTv)).setText(""+hour);
		((TextView)findViewById(R.id.minValueTv)).setText(""+min);

		
		//use this object to send online
		if (getIntent().hasExtra("EVENT_DETAILS")) {
			tevents = (Tevents) getIntent().getSerializableExtra("EVENT_DETAILS");
		
			if(tevents != null){
				// In edit mode the event's stored time replaces the current-time defaults set just
				// above.
				isEditSchedular = true;
				editSchedularPos = tevents.getId();
				((TextView)findViewById(R.id.schedularScrTitle)).setText("Edit a Schedule");
				((TextView)findViewById(R.id.hrValueTv)).setText(""+tevents.getHr());
				((TextView)findViewById(R.id.minValueTv)).setText(""+tevents.getMin());		
			}
			
			// Each day and the enable flag are separate bits of tflg. For example, tflg 130 (128 +
			// 2) gives isOnSchedular true, isMon true and the other six days false.
			if((tevents.getTflg() & TFLG_ENABLE) == TFLG_ENABLE){
				isOnSchedular = true;
			}else{
				isOnSchedular = false;
			}
			
			if((tevents.getTflg() & TFLG_MON) == TFLG_MON){
				isMon = true;
			}else{
				isMon = false;
			}
			
			if((tevents.getTflg() & TFLG_TUE) == TFLG_TUE){
				isTue = true;
			}else{
				isTue = false;
			}
			
			if((tevents.getTflg() & TFLG_WED) == TFLG_WED){
				isWed = true;
			}else{
				isWed = false;
			}
			
			if((tevents.getTflg() & TFLG_THU) == TFLG_THU){
				isThu = true;
			}else{
				isThu = false;
			}
			
			if((tevents.getTflg() & TFLG_FRI) == TFLG_FRI){
				isFri = true;
			}else{
				isFri = false;
			}
			
			if((tevents.getTflg() & TFLG_SAT) == TFLG_SAT){
				isSat = true;
			}else{
				isSat = false;
			}
			
			if((tevents.getTflg() & TFLG_SUN) == TFLG_SUN){
				isSun = true;
			}else{
				isSun = false;
			}
		}
		
		
		findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SchedularSceneAddOrEditActivity.this, SettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
				startActivity(intent);		
			}
		});
		
		// Only changes the field and the icon; nothing is sent until the set button is pressed.
		findViewById(R.id.onOffSchedular).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isOnSchedular){
					isOnSchedular = false;
				}else{
					isOnSchedular = true;
				}
				
				setSchedularOnOffUi();
				
			}
		});
		
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
		
		findViewById(R.id.setSchedularBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The schedule is saved when the dialog is dismissed. Its callback also pushes the
				// phone's time zone to the device.
				if (isTimeZoneDiffrent) {
					// The dismiss listener is attached to the dialog returned here, so
					// setSchedular runs on any dismissal, whether or not OK was pressed. The time
					// zone task and the schedule task then run independently, with no order
					// enforced between them.
					DialogUtils.showAlertDialog(SchedularSceneAddOrEditActivity.this, "Time Zone Mismatch",
							"Time zone on your device is different than that of your phone, do you want to sync up?",
							"OK", R.drawable.sc_1, new DialogActionCallBack() {

								@Override
								public void onDialogActionCallBack(Object data, String message) {
									// set time zone in device
									new SetTimeZoneInDeviceTask(SchedularSceneAddOrEditActivity.this,
											AppSettingsSmartLiving.getDeviceIpAddress(),
											AppSettingsSmartLiving.getUuid()).execute();
								}
							}).setOnDismissListener(new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									setSchedular();									
								}
							});
				} else {
					setSchedular();					
				}
			}
			// Picks the event id and the two bytes, then builds tflg from the current toggles.
			// Editing reuses the event's stored bytes unchanged. Adding derives them from the
			// first scene: group value 3 and key value 2 give byte1 = 2*3 + 129 = 135 and byte2 =
			// 16 + 2 = 18.
			private void setSchedular() {
				int eventId = 0, byte1 = 0, byte2 = 0;
				if(isEditSchedular){
					eventId = editSchedularPos;
					byte1 = tevents.getByte1();
					byte2 = tevents.getByte2();					
				}else{
					
					if (addSchedularPos != null && addSchedularPos >= 0) {
						eventId = addSchedularPos;
						byte1 = (2 * (scenes.get(0).getGroupValue())) + 129;
						byte2 = 16 + scenes.get(0).getScenesKeyValue();
											
					} else{
						// With no free slot, the user may open the delete list for this scene; the
						// return below ends setSchedular without sending anything.
						DialogUtils.showConfirmDialog(SchedularSceneAddOrEditActivity.this, "Max Limit Reached",
								"Do you want to remove unwanted events?", null, "Yes", "No", R.drawable.alert_icon,
								new DialogActionCallBack() {					
					
									@Override
									public void onDialogActionCallBack(Object data, String message) {
										Intent intent = new Intent(SchedularSceneAddOrEditActivity.this, SchedulerDeleteListActivity.class);
																				
										intent.putExtra("SCENE", scenes.get(0));
										
										startActivityForResult(intent, DELETE_SCHEDULES);
										// Closes this screen right after starting the delete list,
										// so it does not stay underneath.
										finish();
									}
								}, null);
						
						return;
                  }
              }
					
				// The text views are the only place the chosen time is kept; the plus and minus
				// buttons keep it within 0-23 and 0-59.
				final int hr = Integer.parseInt(((TextView)findViewById(R.id.hrValueTv)).getText().toString());
				final int min = Integer.parseInt(((TextView)findViewById(R.id.minValueTv)).getText().toString());
				// Each flag is a separate bit, so adding them equals OR-ing them. With every day
				// selected and the schedule on, tflg is 128+64+32+16+8+4+2+1 = 255.
				int tflg = 0;
				
				if(isOnSchedular){
					tflg += TFLG_ENABLE;
				}
				if(isSun){
					tflg += TFLG_SUN;
				}
				if(isMon){
					tflg += TFLG_MON;
				}
				if(isTue){
					tflg += TFLG_TUE;
				}
				if(isWed){
					tflg += TFLG_WED;
				}
				if(isThu){
					tflg += TFLG_THU;
				}
				if(isFri){
					tflg += TFLG_FRI;
				}
				if(isSat){
					tflg += TFLG_SAT;
				}
				
				// sec is always 0, so schedules run on whole minutes.
				new AddEditSceneSchedularTask(eventId, hr, min, 0, byte1, byte2, tflg).execute();	
			}
		});
		
		// Each day button flips one flag and redraws; the change only reaches the device on the
		// next save.
		findViewById(R.id.sunBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isSun){
					isSun = false;
				}else{
					isSun = true;
				}
				
				setSchedularOnOffUi();
				
			}
		});
		
		findViewById(R.id.monBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isMon){
					isMon = false;
				}else{
					isMon = true;
				}
				
				setSchedularOnOffUi();
				
			}
		});
		
		findViewById(R.id.tueBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isTue){
					isTue = false;
				}else{
					isTue = true;
				}
				
				setSchedularOnOffUi();
				
			}
		});
		
		findViewById(R.id.wedBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isWed){
					isWed = false;
				}else{
					isWed = true;
				}
				
				setSchedularOnOffUi();
				
			}
		});
		
		findViewById(R.id.thuBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isThu){
					isThu = false;
				}else{
					isThu = true;
				}
				
				setSchedularOnOffUi();
				
			}
		});
		
		findViewById(R.id.friBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isFri){
					isFri = false;
				}else{
					isFri = true;
				}
				
				setSchedularOnOffUi();
				
			}
		});
		
		findViewById(R.id.satBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isSat){
					isSat = false;
				}else{
					isSat = true;
				}
				
				setSchedularOnOffUi();
				
			}
		});
		
		findViewById(R.id.hrPlusBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int hrValue = Integer.parseInt(((TextView)findViewById(R.id.hrValueTv)).getText().toString());
				// Wraps around, so pressing plus at 23 gives 0.
				if(hrValue < 23){
					hrValue++;
				}else{
					hrValue = 0;
				}				
				
				
				((TextView)findViewById(R.id.hrValueTv)).setText(""+hrValue);
			}
		});
		
		findViewById(R.id.hrMinusBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int hrValue = Integer.parseInt(((TextView)findViewById(R.id.hrValueTv)).getText().toString());
				// Wraps around, so pressing minus at 0 gives 23.
				if(hrValue > 0){
					hrValue--;
				}else{
					hrValue = 23;
				}
				
				
				((TextView)findViewById(R.id.hrValueTv)).setText(""+hrValue);
			}
		});
		
		findViewById(R.id.minPlusBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int minValue = Integer.parseInt(((TextView)findViewById(R.id.minValueTv)).getText().toString());
				
				// Wraps around, so pressing plus at 59 gives 0.
				if(minValue < 59){
					minValue++;
				}else{
					minValue = 0;
				}			
				
				((TextView)findViewById(R.id.minValueTv)).setText(""+minValue);
			}
		});
		
		findViewById(R.id.minMinusBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int minValue = Integer.parseInt(((TextView)findViewById(R.id.minValueTv)).getText().toString());				
				// Wraps around, so pressing minus at 0 gives 59.
				if(minValue > 0){
					minValue--;
				}else{
					minValue = 59;
				}				
				
				((TextView)findViewById(R.id.minValueTv)).setText(""+minValue);
			}
		});

		// Draws the starting state once, either the all-days-on defaults or the flags decoded from
		// the edited event.
		setSchedularOnOffUi();
	}	
	
	
	/**
	 * Declared after onCreate but initialised when the activity is constructed, so it is already
	 * false when the time zone check starts.
	 */
	private boolean isTimeZoneDiffrent = false;
	
	/**
	 * Mirrors the seven day flags and the enable flag onto the screen. INVISIBLE rather than GONE
	 * keeps each underline's space, so the day buttons do not shift when toggled.
	 */
	private void setSchedularOnOffUi(){
		if(isSun){
			findViewById(R.id.sunBtnLine).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.sunBtnLine).setVisibility(View.INVISIBLE);
		}
		
		if(isMon){
			findViewById(R.id.monBtnLine).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.monBtnLine).setVisibility(View.INVISIBLE);
		}
		
		if(isTue){
			findViewById(R.id.tueBtnLine).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.tueBtnLine).setVisibility(View.INVISIBLE);
		}
		
		if(isWed){
			findViewById(R.id.wedBtnLine).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.wedBtnLine).setVisibility(View.INVISIBLE);
		}
		
		if(isThu){
			findViewById(R.id.thuBtnLine).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.thuBtnLine).setVisibility(View.INVISIBLE);
		}
		
		if(isFri){
			findViewById(R.id.friBtnLine).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.friBtnLine).setVisibility(View.INVISIBLE);
		}
		
		if(isSat){
			findViewById(R.id.satBtnLine).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.satBtnLine).setVisibility(View.INVISIBLE);
		}
		
		if(isOnSchedular){
			((ImageView)findViewById(R.id.onOffSchedular)).setImageResource(R.drawable.schedular_on);
		}else{
			((ImageView)findViewById(R.id.onOffSchedular)).setImageResource(R.drawable.schedular__off);
		}
	}
	
	/**
	 * Sends a schedule event (add or edit) to the device.
	 */
	public class AddEditSceneSchedularTask extends AsyncTask<Void, Void, String> {

		/**
		 * Created and shown in onPreExecute, then dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog = null;
		private int id, hr, min, sec, byte1, byte2, tflg;
		/**
		 * Holds the values as given; they go into the request without range checks.
		 */
		public AddEditSceneSchedularTask(int id, int hr, int min, int sec, int byte1, int byte2, int tflg) {
			this.id = id;
			this.hr = hr;
			this.min = min;
			this.sec = sec;
			this.byte1 = byte1;
			this.byte2 = byte2;
			this.tflg = tflg;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = CommonDialogUtils.createProgressDialog(SchedularSceneAddOrEditActivity.this);
			progressDialog.show();

			super.onPreExecute();
		}

		/**
		 * Builds the tinfo request and sends it to the device.
		 */
		protected String doInBackground(Void... params) {	
			
			// All fields are ints, so plain concatenation gives valid JSON. For example, id 5, hr
			// 7, min 30, sec 0, byte1 135, byte2 18 and tflg 255 give
			// {"tinfo":{"tevents":"set","id":5,"hr":7,"min":30,"sec":0,"byte1":135,"byte2":18,"tflg":255}}.
			String tinfo = "{\"tinfo\":{\"tevents\":\"set\"," +						
								"\"id\":" + id + "," +
								"\"hr\":" + hr + "," +
								"\"min\":" + min + "," +
								"\"sec\":" + sec + "," +
								"\"byte1\":" + byte1 + "," +
								"\"byte2\":" + byte2 + "," +
								"\"tflg\":" + tflg+
							"}}";		
			
			   // Runs on the background thread; the device URL is built from the stored device IP,
			   // and the same uuid is passed to the constructor and to send.
			   final BusCom busCom = new BusCom(tinfo, BusCom.getUrl(AppSettingsSmartLiving.getDeviceIpAddress()),
					   AppSettingsSmartLiving.getUuid(),SchedularSceneAddOrEditActivity.this);
				return busCom.send(AppSettingsSmartLiving.getUuid());
		}

		/**
		 * Opens the schedule list on success and dismisses the progress dialog.
		 */
		@Override
		protected void onPostExecute(String result) {
			 
			try {
				// Success is found by substring match on the reply. Any other reply leaves the
				// user on this screen with the values still entered.
				if (result.contains("success")) {
					Intent intent = new Intent(SchedularSceneAddOrEditActivity.this, SchedularSceneListActivity.class);
					intent.putExtra("SCENES", scenes);
					// CLEAR_TOP returns to an existing list screen in the back stack, if there is
					// one, rather than stacking a second one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
					startActivity(intent);			
				}
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (final Exception ex) {
				// Any exception here is only printed to standard output.
				System.out.println(ex);
			}
		}
	}
	
}

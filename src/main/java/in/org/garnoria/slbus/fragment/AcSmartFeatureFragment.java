/*
 * Shows extra actions for one node taken from the "NODE" argument: consumption, self-diagnosis, a
 * support call and product registration. When the view is created, the fragment wires those
 * buttons and then repaints the mode, fan, swing and favourite icons in the host activity. It
 * picks each icon from the shared NodeDetails.modeType and from whether the node's state is "ON".
 * Registration is enabled only when a device IP address is stored. Tapping it sends the stored
 * uuid to CheckRegisterUuidTask, and checkUuid turns the response into either the registration
 * screen or an "already registered" dialog.
 */
package in.org.garnoria.slbus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.main.Constants;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.ModeType;
import in.org.garnoria.slbus.ui.AcModeChangeActivity;
import in.org.garnoria.slbus.ui.ConsumptionActivity;
import in.org.garnoria.slbus.ui.DiagnoseActivity;
import in.org.garnoria.slbus.ui.NodeDetails;
import in.org.garnoria.slbus.ui.RegisterProductLoginActivity;
import in.org.garnoria.slbus.ui.ServiceCallActivity;
import in.org.garnoria.slbus.webservice.CheckRegisterUuidTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcSmartFeatureFragment extends Fragment implements Constants {
	
	/**
	 * Root inflated in onCreateView. The click listeners find their buttons in this view, whereas
	 * setOtherBtnImage searches the activity instead.
	 */
	private View view;
	/**
	 * Read again from the "NODE" argument each time the view is created. Its state string chooses
	 * between on and disabled icons, and it is forwarded as "NODE" to the consumption and diagnose
	 * screens.
	 */
	private Node node;

	/**
	 * Sets no arguments. The caller must attach a Bundle holding "NODE" before the view is
	 * created; otherwise getArguments() returns null and onCreateView throws.
	 */
	public static AcSmartFeatureFragment newInstance() {
		AcSmartFeatureFragment fragment = new AcSmartFeatureFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_smart_feature, container, false);
		node = (Node) getArguments().getSerializable("NODE");
		initButtonClickListiner();
		// The ids used here must resolve among the activity's own views, because this fragment's
		// view is not attached to the activity yet at this point. If any of them is missing, the
		// method throws NullPointerException.
		setOtherBtnImage();
		// getDeviceIpAddress is not defined in AppSettingsSmartLiving, so it comes from
		// AppSettings. A null or empty address shows the inactive registration image and disables
		// the button.
		if(AppSettingsSmartLiving.getDeviceIpAddress() == null || AppSettingsSmartLiving.getDeviceIpAddress().length() == 0)
		{
			((ImageView) view.findViewById(R.id.productBtn)).setImageResource(R.drawable.nactive_registration);
			view.findViewById(R.id.productBtn).setEnabled(false);
		}
		else
		{
			((ImageView) view.findViewById(R.id.productBtn)).setImageResource(R.drawable.selector_product_btn);
			view.findViewById(R.id.productBtn).setEnabled(true);
		}
		return view;
	}

	/**
	 * Chooses each icon from a mode value and the node state. A state of exactly "ON" gives the
	 * _on image, and any other non-null state gives the _disabled image. If a mode matches none of
	 * the listed values, its icon is left unchanged.
	 */
	private void setOtherBtnImage() {

		// The constant is placed first, so a null mode from getAcMode() simply matches no branch.
		// getNodeState(), by contrast, must not be null.
		if(ModeType.AcMode.TURBO.equals(NodeDetails.modeType.getAcMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_turbo_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_turbo_disabled);
			}
		}else if(ModeType.AcMode.COOL.equals(NodeDetails.modeType.getAcMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_cool_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_cool_disabled);
			}
		}else if(ModeType.AcMode.AUTO.equals(NodeDetails.modeType.getAcMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_auto_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_auto_disabled);
			}
		}
		else if(ModeType.AcMode.DRY.equals(NodeDetails.modeType.getAcMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_dry_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_dry_disabled);
			}
		}
		else if(ModeType.AcMode.ECO.equals(NodeDetails.modeType.getAcMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_eco_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_eco_disabled);
			}
		}
		else if(ModeType.AcMode.FAN.equals(NodeDetails.modeType.getAcMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_fan_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acModeBtn)).setImageResource(R.drawable.mode_fan_disabled);
			}
		}

		// In TURBO, AUTO and DRY AC modes, the fan icon is always drawn disabled and the button is
		// disabled whatever the power state. In any other mode the fan follows the power state:
		// COOL with MEDIUM fan and "ON" shows fan_medium_state_on and enables the button.
		if(!(ModeType.AcMode.TURBO.equals(NodeDetails.modeType.getAcMode())  ||
			ModeType.AcMode.AUTO.equals(NodeDetails.modeType.getAcMode()) ||
			ModeType.AcMode.DRY.equals(NodeDetails.modeType.getAcMode())))
		{
			if(ModeType.FanMode.LOW.equals(NodeDetails.modeType.getFanMode()))
			{
				if(node.getNodeState().equals("ON")) {
					((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_low_state_on);
				}else
				{
					((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_low_state_disabled);
				}
			}else if(ModeType.FanMode.MEDIUM.equals(NodeDetails.modeType.getFanMode()))
			{
				if(node.getNodeState().equals("ON")) {
					((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_medium_state_on);
				}else
				{
					((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_medium_state_disabled);
				}
			}else if(ModeType.FanMode.HIGH.equals(NodeDetails.modeType.getFanMode()))
			{
				if(node.getNodeState().equals("ON")) {
					((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_high_state_on);
				}else
				{
					((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_high_state_disabled);
				}
			}else if(ModeType.FanMode.AUTO.equals(NodeDetails.modeType.getFanMode()))
			{
				if(node.getNodeState().equals("ON")) {
					((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_auto_state_on);
				}else
				{
					((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_auto_state_disabled);
				}
			}
			// The button's enabled state follows "ON" even when the fan mode matched no icon
			// branch above.
			if(node.getNodeState().equals("ON")) {
				getActivity().findViewById(R.id.acFanBtn).setEnabled(true);
			}else {
				getActivity().findViewById(R.id.acFanBtn).setEnabled(false);
			}
		}else {
			// Only the disabled variants are used here, because the fan is locked out in these AC
			// modes.
			if(ModeType.FanMode.LOW.equals(NodeDetails.modeType.getFanMode()))
			{
				((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_low_state_disabled);
			}else if(ModeType.FanMode.MEDIUM.equals(NodeDetails.modeType.getFanMode()))
			{
				((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_medium_state_disabled);
			}else if(ModeType.FanMode.HIGH.equals(NodeDetails.modeType.getFanMode()))
			{
				((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_high_state_disabled);
			}else if(ModeType.FanMode.AUTO.equals(NodeDetails.modeType.getFanMode()))
			{
				((ImageView) getActivity().findViewById(R.id.acFanBtn)).setImageResource(R.drawable.fan_auto_state_disabled);
			}
			getActivity().findViewById(R.id.acFanBtn).setEnabled(false);
		}
		
		// Swing has no AC-mode gate; only the power state decides between the on and disabled
		// images. The button's enabled state is not changed here.
		if(ModeType.SwingMode.POS1.equals(NodeDetails.modeType.getSwingMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos1_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos1_disabled);
			}
		}else if(ModeType.SwingMode.POS2.equals(NodeDetails.modeType.getSwingMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos2_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos2_disabled);
			}
		}else if(ModeType.SwingMode.POS3.equals(NodeDetails.modeType.getSwingMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos3_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos3_disabled);
			}
		}else if(ModeType.SwingMode.POS4.equals(NodeDetails.modeType.getSwingMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos4_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos4_disabled);
			}
		}else if(ModeType.SwingMode.POS5.equals(NodeDetails.modeType.getSwingMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos5_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_pos5_disabled);
			}
		}else if(ModeType.SwingMode.AUTO.equals(NodeDetails.modeType.getSwingMode()))
		{
			if(node.getNodeState().equals("ON")) {
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_auto_on);
			}else
			{
				((ImageView) getActivity().findViewById(R.id.acSwingBtn)).setImageResource(R.drawable.swing_auto_disabled);
			}
		}

		// Only the favourite image changes with the power state; its clickability is not touched.
		if(node.getNodeState().equals("ON")) {
			((ImageView) getActivity().findViewById(R.id.favView)).setImageResource(R.drawable.favourite_tap);
		}else
		{
			((ImageView) getActivity().findViewById(R.id.favView)).setImageResource(R.drawable.favourite_disabled);
		}
	}

	/**
	 * Each button is looked up in this fragment's own inflated view, so these ids must exist in
	 * fragment_smart_feature.
	 */
	private void initButtonClickListiner() {
		view.findViewById(R.id.consumptionBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent consumtion= new Intent(getActivity(),ConsumptionActivity.class);
				consumtion.putExtra("NODE",node);
				startActivity(consumtion);
			}
		});

		view.findViewById(R.id.selfDiagnoseBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent selfDiagnose= new Intent(getActivity(),DiagnoseActivity.class);
				selfDiagnose.putExtra("NODE",node);
				startActivity(selfDiagnose);
			}
		});

		view.findViewById(R.id.supportCallBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the two screens above, the service call screen receives no node.
				Intent serviceCall= new Intent(getActivity(),ServiceCallActivity.class);
				startActivity(serviceCall);
			}
		});

		view.findViewById(R.id.productBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The list holds at most one uuid, added only when application data is stored.
				// With no data, the task still runs with an empty list.
				List<String> uuidList = new ArrayList<>();
				if(AppSettingsSmartLiving.getApplicationData()!=null) {
						uuidList.add(AppSettingsSmartLiving.getUuid());
				}
				CheckRegisterUuidTask task = new CheckRegisterUuidTask(new CallBack() {
					@Override
					public void onCallback(Object sender, String value) {
						// An empty response is ignored. The cast below requires the host to be
						// AcModeChangeActivity, whose dtype is forwarded; any other host throws
						// ClassCastException when a response arrives.
						if(value.length()>0) {
							AcSmartFeatureFragment.checkUuid(uuidList,value,getActivity(),((AcModeChangeActivity)getActivity()).dtype);
						}
					}
				}, true, getActivity(), uuidList);
				// The response is handled by the callback above, not here.
				task.execute();
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Expects JSON such as {"status":true,"data":{"uuids":[{"<uuid>":"<value>"}]}}. A uuid from
	 * uidlist counts as unregistered only when some array entry has it as a key with an empty
	 * value. A uuid that no entry contains is not counted. For example, with uidlist ["a"], the
	 * entry [{"a":""}] gives ["a"] and opens registration, while [{"a":"x"}] gives an empty list
	 * and shows the dialog.
	 */
	public static void checkUuid(List<String> uidlist, String value,Activity activity,String dtype) {
		try {
			JSONObject jsonObject = new JSONObject(value);
			// A missing or false "status", or a missing "data" or "uuids", ends the method
			// silently, with no screen and no dialog.
			if(jsonObject.has("status") && jsonObject.getBoolean("status")) {
				if(jsonObject.has("data")) {
					JSONObject dataObj = jsonObject.getJSONObject("data");
					if (dataObj !=null && dataObj.has("uuids")) {
						JSONArray uuidArray = dataObj.getJSONArray("uuids");
						ArrayList<String> notRegisterUUIDList = new ArrayList<>();
						// Every entry is checked against every uuid, so a uuid that is empty in
						// two entries is added twice.
						for (int i = 0; i < uuidArray.length(); i++) {
							JSONObject jsonObj = uuidArray.getJSONObject(i);
							for (String uuid : uidlist) {
								if (jsonObj.has(uuid))   {
									if (jsonObj.getString(uuid).length() == 0) {
										notRegisterUUIDList.add(uuid);
									}
								}
							}
						}

						// The registration screen receives the unregistered uuids as
						// "NOT_REGISTER_UUID_LIST" and the device type as "DTYPE".
						if(notRegisterUUIDList.size()>0){
							Intent registerLoginIntent = new Intent(activity, RegisterProductLoginActivity.class);
							registerLoginIntent.putStringArrayListExtra("NOT_REGISTER_UUID_LIST",  notRegisterUUIDList);
							registerLoginIntent.putExtra("DTYPE",dtype);
							activity.startActivity(registerLoginIntent);
						}else {
							// The dialog callback does nothing, so dismissing the dialog is the
							// only effect.
							DialogUtils.showAlertDialog(activity, "Register", "Device already registered.", "OK", R.drawable.default_error, new DialogActionCallBack() {
								@Override
								public void onDialogActionCallBack(Object sender, String value) {

								}
							});
						}
					}
				}
			}
		} catch (JSONException e) {
			// Malformed JSON, a non-boolean "status" or a non-object entry in "uuids" ends up
			// here. The stack trace is printed and the user sees nothing.
			e.printStackTrace();
		}

	}
}

/*
 * Lets the user pick a color and brightness for a node, sends each change to the device through
 * BusCom, and returns the chosen color to the caller as an activity result. onCreate reads the
 * node, IP address and UUID from intent extras, builds BusCom with the UUID, and wires the power
 * button, the level seek bar, the picker and three action buttons. The seek bar only stores the
 * node's level. updateAndGetSelectedColorUsingLevel then folds that level into the picker's hue
 * and saturation, so each color sent and each returned COLOR_CODE carries the current level.
 * Without a node, nothing is sent, and the returned color keeps the picker's own value.
 */
package in.org.garnoria.slbus.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;

public class ColorPickerActivity extends Activity {

	private ColorPicker colorPicker;
	private SeekBar colorLevel;
	private ImageButton onOffButton;
	/**
	 * Stays null when the NODE_DETAILS extra is absent, and then the activity acts as a plain
	 * picker.
	 */
	private Node node = null;
	private String ipAddress = null;
	private String uuid = null;
	BusCom busCom;
	private Button setColorBtn;
	private Button disableBtn;
	private ImageView cancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_picker);
		colorLevel = findViewById(R.id.colorLevel);
		onOffButton = findViewById(R.id.nodeOnOffButton);
		if (getIntent().hasExtra("NODE_DETAILS")) {
			node = (Node) getIntent().getSerializableExtra("NODE_DETAILS");
		}
		if (getIntent().hasExtra("IP_ADDRESS")) {
			ipAddress = getIntent().getStringExtra("IP_ADDRESS");
		}
		if (getIntent().hasExtra("UUID")) {
			uuid = getIntent().getStringExtra("UUID");
		}
		busCom = new BusCom(this, uuid);
		// Only when DO_NOT_SHOW_BTN is present and true: hide the disable button, relabel the set
		// button and center it, using layout params taken from btnView.
		if (getIntent().hasExtra("DO_NOT_SHOW_BTN") && getIntent().getBooleanExtra("DO_NOT_SHOW_BTN", false)) {
			findViewById(R.id.disableBtn).setVisibility(View.GONE);
			((TextView)findViewById(R.id.setColorBtn)).setText("Set Color");
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
					findViewById(R.id.btnView).getLayoutParams();
			params.gravity = Gravity.CENTER;
			findViewById(R.id.setColorBtn).setLayoutParams(params);

		}
		onOffButton.setOnClickListener(v -> {
			if (node == null) return;
			// Any state other than exactly "ON" counts as off, so a tap sends the on request. The
			// node's state, button image and tint change only inside the callback handed to
			// BusCom.
			if (node.getNodeState().equals("ON")) {
				busCom.setOffNode(node.getNodeKey(), ipAddress, (object, message) -> {
					node.setNodeState("OFF");
					updateOnOffButtonImage();
					updateAndGetSelectedColorUsingLevel();
				});
			} else {
				busCom.setOnNode(node.getNodeKey(), ipAddress, (object, message) -> {
					node.setNodeState("ON");
					updateOnOffButtonImage();
					updateAndGetSelectedColorUsingLevel();
				});
			}
		});
		colorLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				changeColor(updateAndGetSelectedColorUsingLevel());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && node != null) {
					// Maps the 0..100 percentage onto the node's 0..254 level, e.g. 50 gives
					// round(0.5 × 254) = 127. Only the stored level changes here; the device is
					// told when the thumb is released.
					node.setNodeLevel(Math.round((float) progress /100 * 254));
				}
			}
		});
		colorPicker = findViewById(R.id.colorPicker);
		colorPicker.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on finger release, then sends the picked color. Returning false leaves
				// the event unconsumed, so the picker still handles the touch itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int selectedColor = updateAndGetSelectedColorUsingLevel();
					onOffButton.setBackgroundColor(selectedColor);
					changeColor(selectedColor);
				}
				return false;
			}
		});

		// Seeds the picker from the node's stored RGB, or else from the RED_COLOR, GREEN_COLOR and
		// BLUE_COLOR extras, each defaulting to 0.
		if(node != null) {
			int color = Color.rgb(node.getColorRed(), node.getColorGreen(), node.getColorBlue());
			colorPicker.setColor(color);
		} else if(getIntent().hasExtra("RED_COLOR")) {
			int color = Color.rgb(getIntent().getIntExtra("RED_COLOR", 0), getIntent().getIntExtra("GREEN_COLOR", 0), getIntent().getIntExtra("BLUE_COLOR", 0));
			colorPicker.setColor(color);
		}
		setColorBtn = findViewById(R.id.setColorBtn);
		disableBtn = findViewById(R.id.disableBtn);
		cancelBtn = findViewById(R.id.cancelBtn);
		setColorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// The returned color already has the node's level applied as its brightness.
				returnIntent.putExtra("COLOR_CODE",updateAndGetSelectedColorUsingLevel());
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// Cancel also reports RESULT_OK, but with no COLOR_CODE extra.
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});
		disableBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("IS_DISABLE", true);
				// Result code 400 with IS_DISABLE=true is how the disable choice reaches the
				// caller.
				setResult(400, returnIntent);
				finish();
			}
		});
		if (node != null) {
			int red = node.getColorRed();
			int green = node.getColorGreen();
			int blue = node.getColorBlue();
			colorPicker.setColor(Color.rgb(red, green, blue));
			onOffButton.setBackgroundColor(Color.rgb(red, green, blue));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updateOnOffButtonImage dereferences node, so it must not run without one.
		if (node == null) return;
		updateOnOffButtonImage();
		// Node level runs 0..254; the seek bar shows a percentage
		colorLevel.setProgress(Math.round(node.getNodeLevel() / 254.0F * 100));
	}

	private void updateOnOffButtonImage() {
		if (node.getNodeState().equals("ON")) {
			onOffButton.setImageResource(R.drawable.power_button_on_s1_v1);
		} else {
			onOffButton.setImageResource(R.drawable.power_button_off_s1_v1);
		}
	}

	private void changeColor(int selectedColor) {
		int red = Color.red(selectedColor);
		int green = Color.green(selectedColor);
		int blue = Color.blue(selectedColor);
		// Each channel is capped at 254, e.g. white 255,255,255 is sent as 254,254,254.
		red = red > 254 ? 254 : red;
		green = green > 254 ? 254 : green;
		blue = blue > 254 ? 254 : blue;
		if (node != null) {
			// Copies are needed because a lambda may only capture effectively final locals, and
			// red, green and blue were reassigned. The node keeps these capped values once the
			// callback runs.
			int finalRed = red;
			int finalGreen = green;
			int finalBlue = blue;
			busCom.setRgbColorForSmartLiving(node, ipAddress, red, green, blue, (object, message) -> {
				node.setColorRed(finalRed);
				node.setColorGreen(finalGreen);
				node.setColorBlue(finalBlue);
			});
		}
	}

	/**
	 * Keeps the picker's hue and saturation but, given a node, replaces value with level/254. For example, level
	 * 127 gives a value of about 0.5. It also re-tints the power button as a side effect.
	 */
	private int updateAndGetSelectedColorUsingLevel() {
		float colorHSV[] = colorPicker.getColorHSV();
		if (node != null) {
			colorHSV[2] = node.getNodeLevel() / 254f;
		}
		int selectedColor = Color.HSVToColor(colorHSV);
		onOffButton.setBackgroundColor(selectedColor);
		return selectedColor;
	}
}

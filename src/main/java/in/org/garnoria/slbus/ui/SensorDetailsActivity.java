package in.org.garnoria.slbus.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Sensor;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.webservice.GetSensorDetails;
import in.org.garnoria.slbus.webservice.SetSensorValue;

/**
 * One sensor of a group: its state and value as the controller reports them, and its alert levels
 * and e-mail flags, which the user edits and saves to the controller. The caller stores the
 * controller's IP, MAC and uuid in the settings before starting it.
 */
public class SensorDetailsActivity extends BaseActivity {

    private Sensor sensor;
    private EditText alertMinLevelEd, alertMaxLevelEd;
    private CheckBox alertMinEmailChk, alertMaxEmailChk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_details);
        sensor = (Sensor) getIntent().getSerializableExtra("SENSOR");

        if (AppSettingsSmartLiving.getDname() != null) {
            ((TextView) findViewById(R.id.appTitle)).setText(SceneDetailsActivity.groupName);
        } else {
            ((TextView) findViewById(R.id.appTitle)).setText(getResources().getString(R.string.application_name_lbl));
        }
        findViewById(R.id.settingBtn).setOnClickListener(v -> {
            Intent intent = new Intent(SensorDetailsActivity.this, SettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        alertMinLevelEd = findViewById(R.id.alertMinLevelEd);
        alertMaxLevelEd = findViewById(R.id.alertMaxLevelEd);
        alertMinEmailChk = findViewById(R.id.alertMinEmailChk);
        alertMaxEmailChk = findViewById(R.id.alertMaxEmailChk);
        showSensor();

        findViewById(R.id.saveSensorBtn).setOnClickListener(v ->
                new SetSensorValue(this, true, alertMinLevelEd.getText().toString(), alertMaxLevelEd.getText().toString(),
                        alertMaxEmailChk.isChecked() ? "1" : "0", alertMinEmailChk.isChecked() ? "1" : "0", null, sensor,
                        (object, message) -> showSensor()).execute());

        // The reply comes on the task's worker thread.
        new GetSensorDetails(this, true, sensor, (object, message) -> runOnUiThread(this::showSensor)).execute();
    }

    private void showSensor() {
        ((TextView) findViewById(R.id.sensorNameTv)).setText(sensor.getName());
        String value = (sensor.IsEnabled() ? "ON" : "OFF") + ", value " + sensor.getCurrentValue();
        if (sensor.getType() != null && sensor.getType() == 4) {
            value = value + ", " + sensor.getLuxValue() + " lux";
        }
        ((TextView) findViewById(R.id.sensorValueTv)).setText(value);
        alertMinLevelEd.setText(sensor.getAlertMinLevel());
        alertMaxLevelEd.setText(sensor.getAlertMaxLevel());
        alertMinEmailChk.setChecked(sensor.isAlertMinemail());
        alertMaxEmailChk.setChecked(sensor.isAlertMaxemail());
    }

    /**
     * The options offered when a door password is forgotten. Recover calls back with the node key
     * and "recover"; cancel only closes.
     */
    public static Dialog dialogPasswordForgot(FragmentActivity activity, String title, String msg, int nodeKey, CallBack callBack) {
        return DialogUtils.showConfirmDialog(activity, title, msg, null, "Recover", "Cancel", R.drawable.alert_icon,
                (result, action) -> callBack.onCallback(nodeKey, "recover"), null);
    }

    /**
     * Asks the question; calls back with "yes" only when the user confirms.
     */
    public static Dialog dialogAreYouSure(FragmentActivity activity, String title, String msg, CallBack callBack) {
        return DialogUtils.showConfirmDialog(activity, title, msg, null, "Yes", "No", R.drawable.alert_icon,
                (result, action) -> callBack.onCallback(result, "yes"), null);
    }
}

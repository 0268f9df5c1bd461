/*
 * Lets a logged-in user pick devices and register them to an account. onResume either checks the
 * single device uuid passed in "device_list" or discovers unregistered devices on the local
 * network, and both paths fill the list adapter. The register button asks for a password, then
 * onRegisterClicked sends the selected uuids through AssignDeviceToUserTask. The result comes back
 * to this activity's onCallback, which reports how many devices were added or not added. email is
 * read in onStart, which runs before onResume, so the login check in onResume sees it.
 */
package in.org.garnoria.slbus.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.adapter.DeviceListAdapter;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.webservice.AssignDeviceToUserTask;
import in.org.garnoria.slbus.webservice.CheckDeviceRegisteredOrNot;
import in.org.garnoria.slbus.webservice.DiscoverSLBUSNotRegisteredDevices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterDeviceActivity extends BaseActivity implements View.OnClickListener, CallBack {
    Button register;
    ListView uuidListView;
    DeviceListAdapter adapter;
    ImageView settingBtn;
    TextView tvText;
    private static final String TAG ="RegisterDeviceActivity" ;
    /**
     * Set on each resume from the package name: a package containing "configurator" registers
     * devices to the configured email, and any other package registers them to the user's own
     * email.
     */
    private boolean isUser=false;
    String email="";
    /**
     * Replaced by the adapter's selection when register is tapped; onRegisterClicked reads it to
     * build the request.
     */
    ArrayList<DnssDataDetails> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device);

        register = findViewById(R.id.register);
        uuidListView = findViewById(R.id.deviceList);
        settingBtn = findViewById(R.id.settingBtn);
        tvText = findViewById(R.id.textView4);

        register.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Assumes the intent carries extras; a missing "email" string leaves email null, and
        // onResume then stops with a login toast.
        email = getIntent().getExtras().getString("email");
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterDeviceActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isUser = !getApplicationContext().getPackageName().contains("configurator");

        // Without an email nothing is loaded, so the list stays empty and register taps are
        // ignored because adapter is null.
        if (email == null || email.equals("")) {
            Toast.makeText(RegisterDeviceActivity.this, "Please make sure you have logged in.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Bundle bundle = getIntent().getExtras();
            ArrayList<DnssDataDetails> devices = new ArrayList<>();
            if (bundle.containsKey("device_list")) {
                String[] list = bundle.getStringArray("device_list");
                // Only the first uuid in the array is checked and shown.
                String dev = list[0];
                new CheckDeviceRegisteredOrNot(RegisterDeviceActivity.this, new CallBack() {
                    @Override
                    public void onCallback(Object object, String message) {
                        // The result is chosen by the message string: "registered" shows an alert
                        // that closes the activity, "not registered" lists the device, and
                        // anything else shows a generic error.
                        if(message.equals("registered")){
                            DialogUtils.showAlertDialog(RegisterDeviceActivity.this,
                                    "Already registered.", "Device is already registered.", "OK", R.drawable.alert_icon,
                                    new DialogActionCallBack() {
                                        @Override
                                        public void onDialogActionCallBack(Object response, String message) {
                                            RegisterDeviceActivity.this.finish();
                                        }
                                    });
                        }
                        else if(message.equals("not registered")){
                            // The listed entry carries only the uuid, with an empty name.
                            DnssDataDetails dd = new DnssDataDetails();
                            dd.setUuid(dev);
                            dd.setDname("");
                            devices.add(dd);
                            if (devices.size() == 0) {
                                RegisterDeviceActivity.this.finish();
                            } else {
                                adapter = new DeviceListAdapter(devices, RegisterDeviceActivity.this);
                                uuidListView.setAdapter(adapter);
                            }
                        }
                        else{
                            DialogUtils.showAlertDialog(RegisterDeviceActivity.this, "Error",
                                    "Something went wrong. Please try again.", "OK",
                                    R.drawable.information_icon,null);
                        }
                    }
                }).execute(AppSettingsSmartLiving.getUserName(), dev);

            } else {
                new DiscoverSLBUSNotRegisteredDevices(this, new CallBack() {
                    @Override
                    public void onCallback(Object object, String message) {
                        // A null result shows nothing; an empty list shows an alert whose OK
                        // button closes the activity.
                        if(object !=null){
                            ArrayList<DnssDataDetails> devices = (ArrayList<DnssDataDetails>) object;
                            if(devices.size()>0){
                                tvText.setText("Select device to Register.");
                                adapter = new DeviceListAdapter(devices, RegisterDeviceActivity.this);
                                uuidListView.setAdapter(adapter);
                            }
                            else{
                                DialogUtils.showAlertDialog(
                                        RegisterDeviceActivity.this,
                                        "Device list empty",
                                        "No unregistered device found on your local network."
                                        ,"OK",
                                        R.drawable.alert_icon, new DialogActionCallBack() {
                                            @Override
                                            public void onDialogActionCallBack(Object object, String message) {
                                                finish();
                                            }
                                        });
                            }
                            Log.d(TAG, "onCallback: "+message+" discovered "+devices.size());
                        }
                    }
                }).execute(AppSettingsSmartLiving.getUserName(), AppSettingsSmartLiving.getUuid());
            }
        } catch (Exception e) {
            Log.e(TAG, "onClick: ", e);
        }
    }

    /**
     * Builds one object of the form {"uuid": ..., "action": "add"} for each selected device. The
     * task is given the array before the loop fills it, so it must not run until the loop is done.
     * The third argument is the account that receives the devices.
     */
    private void onRegisterClicked(String password) {
        final JSONArray jsonArray = new JSONArray();
        final AssignDeviceToUserTask assignDeviceToUserTask = new AssignDeviceToUserTask(RegisterDeviceActivity.this, jsonArray, RegisterDeviceActivity.this);

        try {
            for(DnssDataDetails dd: selected){
                JSONObject device = new JSONObject()
                        .put("uuid", String.valueOf(dd.getUuid()))
                        .put("action", "add");
                jsonArray.put(device);
            }
            if (!isUser) {
                assignDeviceToUserTask.execute(email, password, AppSettingsSmartLiving.getConfiguredEmail());
            } else if (isUser) {
                assignDeviceToUserTask.execute(email, password, email);
            } else {
                adapter.getSelectedList().clear();
                Toast.makeText(RegisterDeviceActivity.this, "Unknown command", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "onClick: request for assigning", e.getCause());
        }

    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until a device list has been loaded into an adapter.
        if (view.getId() == R.id.register) {
            if (adapter == null) return;
            selected = adapter.getSelectedList();
            if (selected != null && selected.size() > 0) {
                String message = "Please enter password for VDCloud account\n" + email;
                DialogUtils.showPasswordDialog(this, R.drawable.alert_icon,
                        "Authenticate",message, "Verify", new DialogActionCallBack() {
                            @Override
                            public void onDialogActionCallBack(Object object, String password) {
                                // An empty password or the "close" value counts as a cancel; the
                                // selection is cleared and no request is sent.
                                if (password == null || password.equals("") || password.equals("close")) {
                                    adapter.getSelectedList().clear();
                                    Toast.makeText(RegisterDeviceActivity.this, "You must authenticate.", Toast.LENGTH_SHORT).show();
                                } else {
                                    onRegisterClicked(password);
                                }
                            }
                        });
            } else {
                DialogUtils.showAlertDialog(this, "Device list empty", "Please select at least one device to register.",
                        "OK", R.drawable.alert_icon,null);
            }
        }

    }
    @Override
    public void onCallback(Object object, String message) {
        // Results with a null message or null object are dropped without any feedback.
        if(message != null && object != null){
            try {
                JSONObject results = (JSONObject) object;
                // Missing "status", "data", "added" or "not added" keys throw, and the exception
                // is only logged, so no dialog appears.
                if(results.getString("status").equals("pass")){
                    JSONObject dataobj = results.getJSONObject("data");
                    JSONArray addedArray = dataobj.getJSONArray("added");
                    JSONArray notaddedArray = dataobj.getJSONArray("not added");
                    String msg = "";
                    // The added count wins when it is above zero, e.g. two added and one not added
                    // gives "2 devices registered..." under "Registration Successful". With zero
                    // added and three not added the message gives that count under "Error". With
                    // both counts zero the message is empty and the title is "Error".
                    if (addedArray.length() > 0) {
                        msg = addedArray.length() + " devices registered successfully to your VDCloud account " + email;
                    } else if (notaddedArray.length() > 0) {
                        msg = notaddedArray.length() + " devices not registered to your VDCloud account " + email;
                    }
                    DialogUtils.showAlertDialog(this, addedArray.length() > 0 ? "Registration Successful" : "Error", msg,"OK",
                            R.drawable.information_icon,null);
                } else {
                    // Any status other than "pass" shows the server's "msg" text.
                    DialogUtils.showAlertDialog(this, "Error", results.getString("msg"),"OK",
                            R.drawable.information_icon,null);
                }
            }catch(Exception ex){
                Log.e(TAG, "onCallback: ", ex);
            }
        }
    }
}

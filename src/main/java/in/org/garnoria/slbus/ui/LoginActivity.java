/*
 * Login screen that prefills saved credentials, sends the account buttons to WebViewActivity and
 * runs GetLoginResponseTask on login. Before that task starts, UdpService is stopped and
 * MqttService is started with a release extra. The task's callback saves the remember-me flag and
 * the typed credentials. It then either opens MainActivity with the returned device list or offers
 * to register a new local device.
 */
package in.org.garnoria.slbus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.model.InfosDetails;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.service.MqttService;
import in.org.garnoria.slbus.service.UdpService;
import in.org.garnoria.slbus.webservice.GetLoginResponseTask;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    EditText userIdEd, passEd;
    ImageView rememberMe;

    /**
     * Remember-me state, toggled by the easyAccess view and saved as the direct-login setting only
     * when a login callback arrives.
     */
    Boolean savePasscodeForEasyAccess = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_dialog);
        findViewById(R.id.settingBtn).setVisibility(View.GONE);
        userIdEd = findViewById(R.id.userIdEd);
        passEd = findViewById(R.id.passEd);
        rememberMe = findViewById(R.id.chkRememberMe);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the fields are refilled from settings each time the screen
        // returns; the password is filled only when direct login was saved.
        userIdEd.setText(AppSettingsSmartLiving.getUserName());
        if (AppSettingsSmartLiving.getDirectLogin()) {
            passEd.setText(AppSettingsSmartLiving.getUserPassword());
            savePasscodeForEasyAccess = true;
            rememberMe.setImageResource(R.drawable.checked);
        }
        findViewById(R.id.loginBtn).setOnClickListener(this);
        findViewById(R.id.closeBtn).setOnClickListener(this);
        findViewById(R.id.forgotPwdBtn).setOnClickListener(this);
        findViewById(R.id.changePwdBtn).setOnClickListener(this);
        findViewById(R.id.createAccountBtn).setOnClickListener(this);
        findViewById(R.id.easyAccess).setOnClickListener(this);
        super.onResume();
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // One intent is prepared on every click but started only by the create, change and forgot
        // buttons, each passing its own "option" value to WebViewActivity.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The checks below are separate ifs, but each id matches at most one of them, so finish()
        // here just closes the screen.
        if (id == R.id.closeBtn)
            finish();

        if (id == R.id.easyAccess) {
            savePasscodeForEasyAccess = !savePasscodeForEasyAccess;
            rememberMe.setImageResource(savePasscodeForEasyAccess ? R.drawable.checked : R.drawable.check_box_back);
        }


        if (id == R.id.createAccountBtn) {
            intent.putExtra("option", "create");
            startActivity(intent);
        }

        if (id == R.id.changePwdBtn) {
            intent.putExtra("option", "change");
            startActivity(intent);
        }
        if (id == R.id.forgotPwdBtn) {
            intent.putExtra("option", "forgot");
            startActivity(intent);
        }

        if (id == R.id.loginBtn) {
            String userId = userIdEd.getText().toString();
            String password = passEd.getText().toString();
            // An empty user id is reported before the password; the text is not trimmed, so spaces
            // alone count as input.
            if (userId.length() == 0) {
                Toast.makeText(getApplicationContext(), "Please enter user id", Toast.LENGTH_SHORT).show();
                return;
            } else if (password.length() == 0) {
                Toast.makeText(getApplicationContext(), "Please Enter Password", Toast.LENGTH_SHORT).show();
                return;
            }
            login(userId, password);
        }
    }

    public void login(String userId, String password) {



        // The UDP service is stopped and MQTT is told to release before authenticating, so this
        // happens whatever the login outcome.
        stopService(new Intent(this, UdpService.class));
        Intent intent = new Intent(getApplicationContext(), MqttService.class);
        intent.putExtra("release", true);
        startService(intent);

        // The callback reads the fields again instead of using the arguments, so edits made while
        // the task runs are what get saved.
        GetLoginResponseTask getLoginResponseTask = new GetLoginResponseTask((resultObject, message) -> {
            AppSettingsSmartLiving.setDirectLogin(savePasscodeForEasyAccess);
            AppSettingsSmartLiving.setUserPassword(passEd.getText().toString());
            AppSettingsSmartLiving.setUserName(userIdEd.getText().toString());
            openDeviceDetails(resultObject);

        }, true, this, userId, password, true);
        getLoginResponseTask.execute();

    }

    private void openDeviceDetails(Object resultObject) {
        // A null result is treated as an empty list; a non-null result is cast to an ArrayList of
        // InfosDetails.
        ArrayList<InfosDetails> infosDetailsArrayList = null != resultObject ? (ArrayList) resultObject : new ArrayList<InfosDetails>();
        if (infosDetailsArrayList.size() > 0) {
            Intent adminIntent = new Intent(this, MainActivity.class);
            adminIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            adminIntent.putExtra("DNSS_DADA_DETAILS", (Serializable) resultObject);
            startActivity(adminIntent);
            finish();
        } else {
            // The empty case posts its dialog through runOnUiThread, so it works whichever thread
            // delivers the callback; OK opens the registration options only when the sender is a
            // TextView.
            runOnUiThread(() -> {
                DialogUtils.showAlertDialog(this,
                        "Login successful",
                        "Devices in your account are either offline or not registered.\nPress OK to discover and register new device in your local network.",
                        "OK", R.drawable.device_not_found, (sender, action) -> {

                            if (sender instanceof TextView) {
                                SettingActivity.showOptionForRegistration(LoginActivity.this);
                            }

                        });
            });
        }
    }
}

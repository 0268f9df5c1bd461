/*
 * Checks that the user id and password are not empty, then hands them to
 * RegisterProductLoginResponseTask with the caller's uuid list and device type, and that task does
 * the login and whatever follows.
 */
package in.org.garnoria.slbus.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.webservice.RegisterProductLoginResponseTask;

import java.util.ArrayList;

/**
 * Account login before product registration of the uuids in NOT_REGISTER_UUID_LIST. On success
 * RegisterProductLoginResponseTask asks for a new or an existing user and opens that form.
 */
public class RegisterProductLoginActivity extends BaseActivity {

    private EditText userIdEd, passEd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_product_login);
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
        userIdEd = findViewById(R.id.userIdEd);
        passEd = findViewById(R.id.passEd);
        // Prefills the id with the stored user name.
        userIdEd.setText(AppSettingsSmartLiving.getUserName());
        findViewById(R.id.loginBtn).setOnClickListener(v -> {
            String userId = userIdEd.getText().toString();
            String password = passEd.getText().toString();
            // The checks run in order and stop at the first empty field. The text is not trimmed,
            // so a single space passes.
            if (userId.length() == 0) {
                Toast.makeText(getApplicationContext(), "Please enter user id", Toast.LENGTH_SHORT).show();
            } else if (password.length() == 0) {
                Toast.makeText(getApplicationContext(), "Please Enter Password", Toast.LENGTH_SHORT).show();
            } else {
                // Both extras are read from the starting intent at click time; if the caller set
                // them, they go on as given, otherwise null is passed.
                new RegisterProductLoginResponseTask(null, true, this, userId, password,
                        getIntent().getStringArrayListExtra("NOT_REGISTER_UUID_LIST"),
                        getIntent().getStringExtra("DTYPE")).execute();
            }
        });
    }
}

/*
 * Checks the form, then a ServiceRequestTask sends the name, mobile, email and problem to the
 * cloud off the UI thread, together with the stored uuid and device type. The server's message is
 * then shown in a dialog. The form values go in as the task's varargs in a fixed order, and
 * doInBackground reads them by index. The activity closes only when the reply parses and its
 * status is true.
 */
package in.org.garnoria.slbus.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.ServerLoginResponse;

/**
 * Service call: a service request for the current device (AppSettingsSmartLiving's uuid), sent to
 * the cloud. It shows the server's answer and closes once the request is booked.
 */
public class ServiceCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_call);
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
        ((EditText) findViewById(R.id.emailEd)).setText(AppSettingsSmartLiving.getUserName());
        findViewById(R.id.sendBtn).setOnClickListener(v -> {
            String mobile = text(R.id.mobileEd);
            String problem = text(R.id.problemEd);
            // text() trims each value, so a field of only spaces counts as empty. Name and email
            // are not checked and may be empty.
            if (mobile.length() == 0) {
                Toast.makeText(getApplicationContext(), "Please enter mobile number", Toast.LENGTH_SHORT).show();
            } else if (problem.length() == 0) {
                Toast.makeText(getApplicationContext(), "Please describe the problem", Toast.LENGTH_SHORT).show();
            } else {
                // The order here must match form[0] to form[3] in doInBackground: name, mobile,
                // email, problem.
                new ServiceRequestTask().execute(text(R.id.nameEd), mobile, text(R.id.emailEd), problem);
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private class ServiceRequestTask extends AsyncTask<String, Object, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Created before the request starts; onPostExecute dismisses it if it is still
            // showing.
            progressDialog = CommonDialogUtils.createProgressDialog(ServiceCallActivity.this);
        }

        @Override
        protected String doInBackground(String... form) {
            return BusCom.cloud(BusCom.CLOUD_SERVICE_REQUEST, "uuid", AppSettingsSmartLiving.getUuid(),
                    "dtype", AppSettingsSmartLiving.getDtype(), "name", form[0], "mobile", form[1], "email", form[2],
                    "problem", form[3]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Gson returns null for a null reply and throws on text that is not JSON. Both cases
            // leave response null, and the dialog then shows the generic message.
            ServerLoginResponse response = null;
            try {
                response = new Gson().fromJson(result, ServerLoginResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Effectively final, so the dialog's click lambda can read it after onPostExecute has
            // returned.
            boolean booked = response != null && response.isStatus();
            DialogUtils.showAlertDialog(ServiceCallActivity.this, "Service Call",
                    response != null ? response.getMsg() : "Something went wrong.", "OK", R.drawable.default_error,
                    (sender, action) -> {
                        if (booked) {
                            finish();
                        }
                    });
        }
    }
}

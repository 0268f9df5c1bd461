package in.org.garnoria.slbus.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Self-diagnosis: the diagnostic figures of the controller the AC unit is on, from its
 * /sys/diag/info as DnssdDiscoveryListActivity.DeviceVersionInfoTask reads them.
 */
public class DiagnoseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        Node node = (Node) getIntent().getSerializableExtra("NODE");
        ((TextView) findViewById(R.id.appTitle)).setText(node.getNodeName());
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
        new DiagnoseTask().execute();
    }

    private class DiagnoseTask extends AsyncTask<Object, Object, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = CommonDialogUtils.createProgressDialog(DiagnoseActivity.this);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            return new BusCom(DiagnoseActivity.this, AppSettingsSmartLiving.getUuid())
                    .getJSONFromUrl("http:/" + AppSettingsSmartLiving.getDeviceIpAddress() + "/sys/diag/info", DiagnoseActivity.this);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (response == null) {
                ((TextView) findViewById(R.id.diagInfo)).setText("Device not reachable");
                return;
            }
            StringBuilder text = new StringBuilder();
            for (Iterator<String> keys = response.keys(); keys.hasNext(); ) {
                String key = keys.next();
                text.append(key).append(": ").append(response.optString(key)).append('\n');
            }
            ((TextView) findViewById(R.id.diagInfo)).setText(text);
        }
    }
}

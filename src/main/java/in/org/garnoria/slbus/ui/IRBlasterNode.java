package in.org.garnoria.slbus.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.NodeIRControllerDetailsFragment;
import in.org.garnoria.slbus.model.IRBlasterDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen of an IR blaster bus node (type 105): fetches the device's IR key list, as NodeDetails
 * does for its IR remote, and shows it in NodeIRControllerDetailsFragment to send keys.
 */
public class IRBlasterNode extends BaseActivity {

    private Node node;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_node_details_new);
        node = (Node) getIntent().getSerializableExtra("node");
        ((TextView) findViewById(R.id.appTitle)).setText(node.getNodeName());
        findViewById(R.id.settingBtn).setOnClickListener(v -> {
            Intent intent = new Intent(IRBlasterNode.this, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
        // The caller stores the device address after starting this screen, so it is read here.
        new IrBlasterDetailsTask(AppSettingsSmartLiving.getDeviceIpAddress()).execute();
    }

    private class IrBlasterDetailsTask extends AsyncTask<Object, Object, JSONObject> {

        private final String ipAddress;

        IrBlasterDetailsTask(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            return new BusCom(IRBlasterNode.this, AppSettingsSmartLiving.getUuid())
                    .getJSONFromUrl("http:/" + ipAddress + "/slbus/irb", IRBlasterNode.this);
        }

        /**
         * A reply without "ir" shows an empty list; no reply shows nothing.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject == null || isFinishing()) {
                return;
            }
            ArrayList<IRBlasterDetails> irBlasterDetailsList = new ArrayList<>();
            JSONArray jsonArray = jsonObject.optJSONArray("ir");
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                IRBlasterDetails ir = new IRBlasterDetails();
                ir.setIk(jsonArray.optJSONObject(i).optString("ik"));
                ir.setIc(jsonArray.optJSONObject(i).optString("ic"));
                irBlasterDetailsList.add(ir);
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("IR_BLASTER_LIST", irBlasterDetailsList);
            bundle.putString("GROUP_IR_MAC", jsonObject.optString("mac", null));
            NodeIRControllerDetailsFragment fragment = NodeIRControllerDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainLayout, fragment, "NodeIRControllerDetailsFragment");
            ft.commit();
        }
    }
}

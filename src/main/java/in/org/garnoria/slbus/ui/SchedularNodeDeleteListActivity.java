/*
 * Shows a schedule list screen for one node. It reads the Node from the "NODE" intent extra, fills
 * the header with the node's name, type, level and icon, and adds a SchedularNodeListFragment into
 * mainView with the same node as its argument. It also sets the app title and wires the settings
 * button to open SettingActivity for this node.
 */
package in.org.garnoria.slbus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.NodeUtils;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.SchedularNodeListFragment;

public class SchedularNodeDeleteListActivity extends BaseActivity implements AppConstrants {


    private Node node;
    public Integer addPos = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedular_list_activity);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // The caller must supply a Node under "NODE"; the header lines below dereference the field
        // without a null check.
        if (getIntent().hasExtra("NODE")) {
            node = (Node) getIntent().getSerializableExtra("NODE");
        }

        ((TextView) findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) findViewById(R.id.typeValue)).setText(in.org.garnoria.slbus.ui.NodeDetails.getNodeType(node.getNodeType()) + "");
        // Only levels strictly between 0 and 254 get a percentage, scaled against 254 with integer
        // division; for example 127 gives 12700 / 254 = 50, so "50%". A level of 0, or 254 and
        // above, leaves the text blank.
        if (node.getNodeLevel() < 254 && node.getNodeLevel() > 0) {
            ((TextView) findViewById(R.id.nodeLevel)).setText(((node.getNodeLevel() * 100) / 254) + "%");
        } else {
            ((TextView) findViewById(R.id.nodeLevel)).setText("");
        }

        ((ImageView) findViewById(R.id.nodeIcon)).setImageResource(NodeUtils.getNodeImage(node));

        // add Fragment
        SchedularNodeListFragment addFragment = SchedularNodeListFragment.newInstance();
        // The fragment is not kept across configuration changes, so a recreated activity builds a
        // new one here.
        addFragment.setRetainInstance(false);

        // pass argument
        Bundle bundle = new Bundle();
        // The fragment gets the node through its arguments bundle, under the same "NODE" key the
        // activity received it with.
        bundle.putSerializable("NODE", node);
        addFragment.setArguments(bundle);

        fragmentTransaction.add(R.id.mainView, addFragment, "SCHEDULAR_LIST_FRAGMENT");
        fragmentTransaction.commit();

        // The title shows the shared group name whenever a device name is stored; otherwise it
        // falls back to the application name string.
        if (AppSettingsSmartLiving.getDname() != null) {
            String[] splited = AppSettingsSmartLiving.getDname().split("!!##");
            ((TextView) findViewById(R.id.appTitle)).setText(SceneDetailsActivity.groupName);
        } else {
            ((TextView) findViewById(R.id.appTitle)).setText(getResources().getString(R.string.application_name_lbl));
        }
        findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchedularNodeDeleteListActivity.this, SettingActivity.class);
                // CLEAR_TOP brings an existing SettingActivity in the task to the front and
                // finishes the activities above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("NODE", node);
                startActivity(intent);
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

}

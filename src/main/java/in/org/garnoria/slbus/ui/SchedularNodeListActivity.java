/*
 * Shows the schedules of one node and lets the user add one. The node header is filled only from
 * the group data LiveData in GroupsSelectionFragment: the entry matching the "UUID" extra is
 * searched for a node with the same key. On a match, the field is replaced with that fresh Node.
 * Every onResume swaps in a new SchedularNodeListFragment built from the current node, so the list
 * is rebuilt after returning from the add screen. Button handlers read the node field at click
 * time, so they pass the latest node.
 */
package in.org.garnoria.slbus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.NodeUtils;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.fragment.SchedularNodeListFragment;
import in.org.garnoria.slbus.model.Tevents;

import java.util.ArrayList;
import java.util.List;

public class SchedularNodeListActivity extends BaseActivity implements AppConstrants {

    private Node node;
    public Integer addPos = null;
    /**
     * Static, so one list is shared by every instance of this activity and lives for the whole
     * process.
     */
    public static List<Tevents> allSchedules = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedular_list_activity);


        if (getIntent().hasExtra("NODE")) {
            node = (Node) getIntent().getSerializableExtra("NODE");
        }
        populateButtonClicks();
        if (AppSettingsSmartLiving.getDname() != null) {
            ((TextView) findViewById(R.id.appTitle)).setText(SceneDetailsActivity.groupName);
        } else {
            ((TextView) findViewById(R.id.appTitle)).setText(getResources().getString(R.string.application_name_lbl));
        }

        // Observing with this activity as lifecycle owner delivers updates only while it is
        // started. A value that is already set arrives as soon as it becomes active, so the header
        // fills on first start.
        GroupsSelectionFragment.finalGroupData.observe(this, groupDataList -> {

            String uuid = getIntent().getStringExtra("UUID");

            // The loop reads the current LiveData value at the shared selected group position, not
            // the list passed to the callback.
            for(GroupData info : (GroupsSelectionFragment.finalGroupData).getValue().get(GroupsSelectionFragment.selectedGroupPosition)){
                if(info.getUuid().equals(uuid))
                {
                    for (Node node : info.getGroup().getNodeList()) {

                        // Replacing the field with the matching group node means later clicks and
                        // the next onResume pass the updated node; with no match, the header keeps
                        // its layout defaults.
                        if(this.node.getNodeKey() == node.getNodeKey())
                        {
                            this.node = node;
                            populateImageAndValues();
                        }
                    }

                }
            }
        });



    }

    private void populateButtonClicks() {
        findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchedularNodeListActivity.this, SettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("NODE", node);
                startActivity(intent);
            }
        });

        findViewById(R.id.addNewScheBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchedularNodeListActivity.this, SchedularAddOrEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("UUID", getIntent().getStringExtra("UUID"));
                // addPos is public and starts null; it is not assigned in this class, so whatever
                // another class sets here is forwarded.
                intent.putExtra("ADD_SCHE_POS_VALUE", addPos);
                intent.putExtra("NODE", node);
                startActivity(intent);
            }
        });
    }

    /**
     * Level text follows the same rule as the header elsewhere: only 1 to 253 are shown, as level
     * times 100 divided by 254. For example, 200 becomes 20000 / 254 = 78, shown as "78%".
     */
    private void populateImageAndValues() {
        ((TextView) findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()) + "");
        if (node.getNodeLevel() < 254 && node.getNodeLevel() > 0) {
            ((TextView) findViewById(R.id.nodeLevel)).setText(((node.getNodeLevel() * 100) / 254) + "%");
        } else {
            ((TextView) findViewById(R.id.nodeLevel)).setText("");
        }

        ((ImageView) findViewById(R.id.nodeIcon)).setImageResource(NodeUtils.getNodeImage(node));
    }

    /**
     * Running on every resume rather than once in onCreate rebuilds the list after the user
     * returns from adding a schedule.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // add Fragment
        SchedularNodeListFragment addFragment = SchedularNodeListFragment.newInstance();
        addFragment.setRetainInstance(false);

        // pass argument
        Bundle bundle = new Bundle();
        bundle.putSerializable("NODE", node);
        addFragment.setArguments(bundle);

        // replace removes whatever fragment is already in mainView, so repeated resumes do not
        // stack list fragments.
        fragmentTransaction.replace(R.id.mainView, addFragment, "SCHEDULAR_LIST_FRAGMENT");
        fragmentTransaction.commit();

    }
}

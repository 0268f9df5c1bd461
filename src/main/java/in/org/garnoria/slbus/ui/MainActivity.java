/*
 * Builds the main screen from device details passed in the launch intent: it records the site
 * name, shows each device's pending head message and clears it after the device confirms deletion,
 * then hosts GroupsSelectionFragment with the same list. On every start it picks a status feed:
 * MQTT topics keyed by customer id for a cloud login, topics keyed by device uuid when the
 * internet is reachable, or the UDP service when it is not. Activity results are passed to the
 * fragment, which is found by its tag.
 */
package in.org.garnoria.slbus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.service.MqttService;
import in.org.garnoria.slbus.service.UdpService;
import in.org.garnoria.slbus.webservice.DeleteHeadMsg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Stays null when the intent has no "DNSS_DADA_DETAILS" extra; onStart then takes uuids from
     * the fragment's group data instead.
     */
    private List<DnssDataDetails> dnssDataDetails = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("DNSS_DADA_DETAILS")) {
            dnssDataDetails = (List<DnssDataDetails>) getIntent().getSerializableExtra("DNSS_DADA_DETAILS");
        }

        if (dnssDataDetails != null) {
            for (final DnssDataDetails device : dnssDataDetails) {
                // Runs for every device, so when several devices carry a name, the last non-empty
                // one is the one stored.
                if (device.getSname() != null && !device.getSname().isEmpty()) {
                    AppSettingsSmartLiving.setSname(device.getSname());
                }
                if (!TextUtils.isEmpty(device.getMsghead())) {
                    DialogUtils.showAlertDialog(MainActivity.this, device.getMsghead(), device.getMsgtext(),
                            "OK", R.drawable.information_icon, device.getMsgurl(), new DialogActionCallBack() {
                                @Override
                                public void onDialogActionCallBack(Object data, String url) {
                                    // Asks the device at its IP, identified by its uuid, to drop
                                    // the message; the local fields are cleared only on a true
                                    // result, so a failed delete leaves them set.
                                    new DeleteHeadMsg(MainActivity.this, device.getIpAddress(), device.getUuid(), new CallBack() {
                                        @Override
                                        public void onCallback(Object data, String IP) {
                                            if (data !=null && (boolean)data){
                                                device.setMsghead("");
                                                device.setMsgtext("");
                                                device.setMsgurl("");
                                            }
                                        }
                                    }).execute();
                                }
                            }).show();
                }
            }
        }

        setContentView(R.layout.layout_main_sereen);

        findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        // Reads back from settings rather than from the list, so a name saved by an earlier
        // session still titles the screen when this list has none.
        if (AppSettingsSmartLiving.getSname() != null && !AppSettingsSmartLiving.getSname().isEmpty()) {
            ((TextView) findViewById(R.id.appTitle)).setText(AppSettingsSmartLiving.getSname());
        } else {
            ((TextView) findViewById(R.id.appTitle)).setText("undefined");
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();

        // May put null when no list came in; the fragment receives it under "GROUP_LIST" either
        // way.
        bundle.putSerializable("GROUP_LIST", (Serializable) dnssDataDetails);


        GroupsSelectionFragment groupsSelectionFragment = GroupsSelectionFragment.newInstance();
        groupsSelectionFragment.setRetainInstance(false);
        groupsSelectionFragment.setArguments(bundle);
        // The tag must match the one used in onActivityResult, or results will not reach this
        // fragment.
        fragmentTransaction.add(R.id.mainView, groupsSelectionFragment, "GroupsSelectionFragment");
        fragmentTransaction.commit();

    }

    /**
     * Each call starts the same service again with a new topic, so the service's onStartCommand
     * runs once per subscription. Example: customerId "C1" with uuid "+" gives
     * "slbus/+/C1/+/devsts".
     */
    private void startMqttService(String customerId, String uuid) {
        Intent intent = new Intent(getApplicationContext(), MqttService.class);
        intent.putExtra("topic", String.format("slbus/+/%s/%s/devsts", customerId, uuid));
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // "+" is the MQTT single-level wildcard
        if (AppSettingsSmartLiving.isCloudLogin()) {
            // A cloud login needs a single subscription that covers every device of the customer.
            startMqttService(AppSettingsSmartLiving.getCustId(), "+");
        } else {
            SettingActivity.checkInternet((network, message) -> {
                if ((boolean) network) {
                    if (dnssDataDetails != null) {
                        // One subscription per device with the customer level left open, e.g. uuid
                        // "U7" gives "slbus/+/+/U7/devsts".
                        dnssDataDetails.forEach(x -> startMqttService("+", x.getUuid()));
                    } else {
                        runOnUiThread(() -> GroupsSelectionFragment.finalGroupData.removeObservers(this)); // the observer of an earlier start
                        // LiveData observe must run on the main thread, and this callback may
                        // arrive off it; each group list is flattened into distinct uuids, so a
                        // device in two groups is subscribed once.
                        runOnUiThread(() -> GroupsSelectionFragment.finalGroupData.observe(this, list -> {
                            List<String> uids = new ArrayList<>();
                            list.forEach(group ->{
                                group.forEach(data -> {
                                    if(!uids.contains(data.getUuid()))
                                        uids.add(data.getUuid());
                                });
                            });
                            uids.forEach((x) -> startMqttService("+", x));

                        }));
                    }
                } else {
                    // With no internet, status comes over the local network instead of MQTT.
                    startService(new Intent(getApplicationContext(), UdpService.class));
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // Looked up by the tag given in onCreate; if that fragment is gone, the result only
            // reaches super.
            Fragment groupsSelectionFragment = fragmentManager.findFragmentByTag("GroupsSelectionFragment");
            if (groupsSelectionFragment != null)
                groupsSelectionFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}

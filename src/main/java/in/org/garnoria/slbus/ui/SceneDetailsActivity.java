/*
 * Shows the scenes, nodes and sensors of the group picked in GroupsSelectionFragment as one list,
 * and lets the user switch nodes, trigger scenes, open detail screens and enter or change
 * door-lock PINs. Every method reads the same shared state: the observable finalGroupData list and
 * selectedGroupPosition, whose entry holds one GroupData per device in the group. onCreate either
 * fetches missing group info in parallel (updateGroupData, then openGroup) or starts
 * ScenceAndNodeTask at once. That task fills node levels, node types and sensor data before
 * initButtonClickListener rebuilds the rows. Device commands first copy the device's address, MAC
 * and uuid into AppSettingsSmartLiving, and later calls read them back as arguments.
 */
package in.org.garnoria.slbus.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.garnoria.apps.core.AppSettings;
import com.garnoria.apps.core.Idm;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.buscom.model.Sensor;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.NodeUtils;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.model.ApplicationData;
import in.org.garnoria.slbus.webservice.checkDeviceRegisterOrNotTask;
import in.org.garnoria.slbusdsc.main.DaliphyPkt;
import in.org.garnoria.slbusdsc.main.SLBusDsc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Every row, dialog and task in this activity works on the device list at
 * finalGroupData[selectedGroupPosition], so that index must stay valid for the activity's whole
 * life.
 */
public class SceneDetailsActivity extends BaseActivity implements AppConstrants {
    /**
     * Static, so the title taken from the first device of the last opened group stays readable
     * through the class after this instance is gone.
     */
    public static String groupName;
    /**
     * Pool size for updateGroupData: at most two devices are asked for their group info at the
     * same time, and the rest queue behind them.
     */
    private static final int MAX_THREAD = 2;
    /**
     * Measured in minutes by the awaitTermination call in updateGroupData; fetches still running
     * after that are interrupted and reported as incomplete.
     */
    private static final long GROUP_INFO_FETCH_WAIT = 3;
    /**
     * Starts from the intent extra and turns true once the group password dialog is dismissed; it
     * gates both the password prompt in openGroup and every automatic jump in checkIfOnlyOneNode.
     */
    private boolean IS_GROUP_PASS_DISPLAYED = false;

    /**
     * Builds the screen in three possible ways: with no group data at all it hands off to the
     * settings screen, with complete group info it fetches node state right away, and otherwise it
     * first fetches the missing info on a worker thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scene_details);
        IS_GROUP_PASS_DISPLAYED = getIntent().getBooleanExtra("IS_GROUP_PASS_DISPLAYED", false);
        // The settings button clears the back stack above SettingActivity and closes this screen,
        // so a later return goes back through settings rather than to this activity.
        findViewById(R.id.settingBtn).setOnClickListener(v -> {
            Intent intent = new Intent(SceneDetailsActivity.this, SettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        // With no groups loaded there is nothing to show; clicking the settings button from code
        // reuses its navigation, and the early return keeps the lookup below from indexing an
        // empty list.
        if (GroupsSelectionFragment.finalGroupData.getValue() == null || GroupsSelectionFragment.finalGroupData.getValue().size() == 0) {
            findViewById(R.id.settingBtn).callOnClick();
            return;
        }
        ArrayList<GroupData> groupData = GroupsSelectionFragment.finalGroupData.getValue()
                .get(GroupsSelectionFragment.selectedGroupPosition);
        // The title comes from the first device in the group only; with no devices or a null name
        // the application name is shown instead.
        if (groupData != null && groupData.size() > 0 && groupData.get(0).getGroupName() != null) {
            groupName = groupData.get(0).getGroupName();
            TextView titleTextView = findViewById(R.id.appTitle);
            titleTextView.setText(groupName);
        } else {
            TextView titleTextView = findViewById(R.id.appTitle);
            titleTextView.setText(getResources().getString(R.string.application_name_lbl));
        }
        // Node status is fetched directly only when every device already carries a result-set
        // group; a single device without it sends the whole screen through updateGroupData, which
        // blocks and so must not run on the UI thread.
        if (groupData != null && groupData.size() != 0 && !isDeviceGroupInfoMissing()) {
            new ScenceAndNodeTask(true).execute();
        } else {
            new Thread(this::updateGroupData).start();
        }
        // Builds the rows from whatever data is already present; the observer then rebuilds them
        // on each later change, such as the postValue calls in nodeClickEvent after a node is
        // switched.
        initButtonClickListener();
        GroupsSelectionFragment.finalGroupData.observe(this, groupDataList -> {
            initButtonClickListener();
        });
    }

    /**
     * Returns true as soon as one device in the selected group has no group object or one that is
     * not marked as a result set; an empty device list returns false.
     */
    private boolean isDeviceGroupInfoMissing() {
        for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue()
                .get(GroupsSelectionFragment.selectedGroupPosition)) {
            if (groupData.getGroup() == null || !groupData.getGroup().isResultSet()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Guard used before updateGroupData touches the shared list: false when the list is null,
     * shorter than selectedGroupPosition, or holds null at that position.
     */
    private boolean isDataAvailable() {
        return !(GroupsSelectionFragment.finalGroupData.getValue() == null ||
                GroupsSelectionFragment.finalGroupData.getValue().size() < GroupsSelectionFragment.selectedGroupPosition ||
                GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition) == null);
    }

    /**
     * Runs on a worker thread and blocks until every device with missing group info has been
     * queried or the wait times out, then saves the data and continues on the UI thread with
     * openGroup.
     */
    private void updateGroupData() {
        if (!isDataAvailable()) {
            return;
        }
        // Re-checks because the data may have been filled in between onCreate and the moment this
        // thread starts; in that case no dialog or pool is created.
        if (!isDeviceGroupInfoMissing()) {
            return;
        }
        // A one-element array lets the UI-thread lambda hand the dialog back to this thread, since
        // a lambda cannot assign a local variable; the slot may still be null when the dismiss
        // step runs, hence the null check there.
        ProgressDialog[] progressDialog = new ProgressDialog[1];
        runOnUiThread(() -> {
            progressDialog[0] = CommonDialogUtils.createProgressDialog(SceneDetailsActivity.this);
            progressDialog[0].show();
        });
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREAD);
        for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue()
                .get(GroupsSelectionFragment.selectedGroupPosition)) {
            if (groupData.getGroup() == null || !groupData.getGroup().isResultSet()) {
                // The group id is the text after the letter G, read case-insensitively; for
                // example "g12" becomes "G12", then "12", then 12. Any other non-digit character
                // makes parseInt throw on this worker thread, outside the pool tasks.
                int groupId = Integer.parseInt(groupData.getGroupId().toUpperCase().replace("G", ""));
                executorService.execute(() -> {
                    try {
                        // Pool threads are reused, and Looper.prepare throws if it is called twice
                        // on one thread, so the current looper is checked first.
                        if (Looper.myLooper() == null) Looper.prepare();
                        BusCom com = new BusCom(SceneDetailsActivity.this, AppSettingsSmartLiving.getUuid());
                        char id = BusCom.getStringOfIntegerValue(groupId);
                        JSONObject object;
                        // keeps its value from the previous attempt when the reply carries no status
                        boolean isInProgress = false;
                        int wait = 0;
                        // Asks the device again while it reports that it is busy. An empty reply
                        // counts as busy, and a reply that answers without any status keeps the
                        // previous verdict.
                        do {
                            object = com.getGroupInfo(groupData.getIpAddress(), id, groupData.getUuid(),
                                    groupData.getMacAddress(), SceneDetailsActivity.this);
                            if (object.length() == 0) {
                                isInProgress = true;
                            } else if (AppSettings.isCloudLogin() && BusCom.getUrl(groupData.getIpAddress()).startsWith("https://control.example")) {
                                if (object.has("status")) {
                                    isInProgress = !object.getBoolean("status");
                                }
                            } else {
                                // Local replies nest their state in groupinfo; only a "fail" whose
                                // reason equals the device-in-progress string means retry, while
                                // any other failure ends the loop at once. A reply without
                                // groupinfo throws and is logged below.
                                JSONObject groupInfo = object.getJSONObject("groupinfo");
                                if (groupInfo.has("status") && groupInfo.getString("status").equals("fail")) {
                                    isInProgress = groupInfo.getString("reason").equals(getString(R.string.device_in_progress));
                                }
                            }
                            // The counter limits the total number of requests: wait reaches 11 on
                            // the eleventh request and breaks before sleeping. A device that stays
                            // busy is therefore asked 11 times, with ten 2-second pauses, about 20
                            // seconds plus request time.
                            wait += 1;
                            if (wait > 10) break;
                            if (isInProgress) Thread.sleep(2000);
                        } while (isInProgress);
                        // The last reply is parsed and stored even when the loop gave up, so a
                        // device that stayed busy may end up with a group that
                        // isDeviceGroupInfoMissing still reports as missing.
                        groupData.setGroup(GroupsSelectionFragment.parseData(object));
                    } catch (Exception e) {
                        Log.e("TAG", "updateGroupData: " + e.getMessage());
                    }
                });
            }
        }
        // shutdown lets queued fetches finish while refusing new ones; awaitTermination then
        // blocks this worker thread until all of them end or three minutes pass.
        executorService.shutdown();
        try {
            boolean isAllDone = executorService.awaitTermination(GROUP_INFO_FETCH_WAIT, TimeUnit.MINUTES);
            // shutdownNow interrupts fetches that are still running, which can end a Thread.sleep
            // in the retry loop with an exception that is logged there.
            if (!isAllDone) executorService.shutdownNow();
            // The whole group list, including devices that failed, is serialised with Gson and
            // stored in settings, so the next launch starts from the info gathered here.
            ApplicationData data = new ApplicationData();
            data.setFinalGroupData(GroupsSelectionFragment.finalGroupData.getValue());
            AppSettingsSmartLiving.setApplicationData(new Gson().toJson(data));
            // Dismissing the dialog and rebuilding the rows must happen on the UI thread.
            // openGroup then runs either at once or after the user acknowledges the
            // incomplete-info alert, so the screen goes on in both cases.
            runOnUiThread(() -> {
                if (progressDialog[0] != null && progressDialog[0].isShowing()) progressDialog[0].dismiss();
                initButtonClickListener();
                if (isAllDone) {
                    openGroup();
                } else {
                    DialogUtils.showAlertDialog(SceneDetailsActivity.this,
                            "Error getting info", "Unable to get complete group info.",
                            "OK", R.drawable.device_not_found, (result, s) -> {
                                openGroup();
                            });
                }
            });
        } catch (Exception e) {
            Log.e("TAG", "updateGroupData: " + e.getMessage());
        }
    }

    /**
     * Prompts for the group password once, if any device in the group has one. Otherwise it
     * resolves RGB controller subtypes and starts the node and sensor status fetch.
     */
    private void openGroup() {
        boolean isDoorOpen = false;
        // Only the first device with a non-empty password opens a dialog, because the loop breaks
        // after it; dismissing that dialog sets the flag that stops this prompt from showing
        // again.
        if (!IS_GROUP_PASS_DISPLAYED) {
            for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition)) {
                if (groupData.getGroup() != null && groupData.getGroup().getGroupPwd() != null && groupData.getGroup().getGroupPwd().length() > 0) {
                    List<GroupData> groupDataList = new ArrayList<>();
                    groupDataList.add(groupData);
                    Dialog dialog = GroupsSelectionFragment.Open_Door(SceneDetailsActivity.this,
                            groupData.getGroup().getGroupPwd(), groupDataList);
                    dialog.show();
                    dialog.setOnDismissListener(dismissedDialog -> IS_GROUP_PASS_DISPLAYED = true);
                    isDoorOpen = true;
                    break;
                }
            }
        }
        // When the password dialog was opened, neither the RGB query nor the status task is
        // started here.
        if (!isDoorOpen) {
            getRgbValueAndSet();
            new ScenceAndNodeTask(true).execute();
        }
    }

    /**
     * For each RGB controller node whose subtype is still unknown, asks the device for it and
     * records either WCT or RGB on the node; nodes that already have a subtype are skipped, so
     * repeated calls query each node only until it answers.
     */
    private void getRgbValueAndSet() {
        for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition)) {
            if (groupData.getGroup() != null && groupData.getGroup().getNodeList() != null) {
                for (Node node : groupData.getGroup().getNodeList()) {
                    if (node.getNodeType() == AppConstrants.DALI_SLRGBC && node.getNodeType8Type() == null) {
                        BusCom busCom = new BusCom(SceneDetailsActivity.this, groupData.getUuid());
                        // The reply arrives in a callback, so the subtype is set later and is not
                        // yet shown by a rebuild that runs right after this method returns.
                        busCom.getTypeRgbOrWCT(node, groupData.getIpAddress(), new CallBack() {
                            @Override
                            public void onCallback(Object o, String reply) {
                                try {
                                    SLBusDsc slBusDsc = new SLBusDsc();
                                    List<DaliphyPkt> pdata;
                                    // Some replies wrap the payload as a JSON string under "data",
                                    // which is parsed a second time; others carry the fields at
                                    // top level and are used as they are.
                                    JSONObject attributes = new JSONObject(reply);
                                    JSONObject dataObject;
                                    if (attributes.has("data")) {
                                        String data = attributes.getString("data");
                                        dataObject = new JSONObject(data);
                                    } else {
                                        dataObject = attributes;
                                    }
                                    // Without a "dlpkt" object there are no packets and the node
                                    // keeps its unknown subtype; a reply that is not JSON throws
                                    // and is only logged.
                                    if (dataObject.has("dlpkt")) {
                                        JSONObject packets = dataObject.getJSONObject("dlpkt");
                                        String answer = packets.getString("ans");
                                        pdata = slBusDsc.decodePkt(answer);
                                    } else {
                                        pdata = null;
                                    }
                                    // A decoded list with fewer than two packets never reaches k
                                    // == 1, so the subtype is left unset and the node is queried
                                    // again next time.
                                    if (pdata != null && pdata.size() > 0) {
                                        Iterator<DaliphyPkt> iterator = pdata.iterator();
                                        int k = 0;
                                        while (iterator.hasNext()) {
                                            DaliphyPkt rdat = iterator.next();
                                            // the second packet tells white-colour-temperature from RGB
                                            if (k == 1) {
                                                if (rdat.getAns() == 2) {
                                                    node.setNodeType8Type(Node.NodeType8Type.WCT);
                                                } else {
                                                    node.setNodeType8Type(Node.NodeType8Type.RGB);
                                                }
                                            }
                                            ++k;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("TAG", "getNodeType: " + e.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Rebuilds the whole list from the shared data, in three blocks: scenes merged across devices,
     * then each device's nodes, then each device's sensors. It runs on first display, on every
     * finalGroupData change, and after each fetch task.
     */
    private void initButtonClickListener() {
        // Both early returns leave the current rows as they are; with an empty group list or an
        // empty device list nothing is cleared.
        if (GroupsSelectionFragment.finalGroupData.getValue().size() == 0) {
            return;
        }
        if (GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition) == null
                || GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).size() <= 0) {
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Idm.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // One shared set of full-width, centred layout params is used for every row this method
        // adds.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, 0, 0, 0);
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        // Clearing first makes each call a full rebuild, so calling it repeatedly from the
        // observer and the tasks never duplicates rows.
        mainLayout.removeAllViews();
        // Scenes from all devices are grouped by their key with an "S" prefix, and the
        // LinkedHashMap keeps first-seen order. For example, scene key 3 on two devices forms one
        // "S3" entry holding both Scenes, shown as a single row.
        Map<String, ArrayList<Scenes>> scenesMap = new LinkedHashMap<>();
        for (final GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition)) {
            // A device whose group or scene list is null ends the whole method here, so no scene,
            // node or sensor rows are built for any device in that pass.
            if (groupData != null && groupData.getGroup() != null && groupData.getGroup().getScenesList() != null) {
                for (Scenes scenes : groupData.getGroup().getScenesList()) {
                    ArrayList<Scenes> ary = scenesMap.get("S" + scenes.getScenesKeyValue());
                    // Each Scenes object is stamped with its device's group key, address, uuid,
                    // geo tag and name, so a row's tag carries everything needed to trigger it on
                    // every device that shares the key.
                    scenes.setGroupValue(groupData.getGroup().getGroupKeyValue());
                    scenes.setIpAddress(groupData.getIpAddress());
                    scenes.setUuid(groupData.getUuid());
                    scenes.setGeoTagData(groupData.getGeoTagData());
                    scenes.setDeviceName(groupData.getdName());
                    if (ary == null) {
                        ary = new ArrayList<Scenes>();
                        ary.add(scenes);
                        // The list is already in the map when it is not null, so the put in the
                        // else branch only stores the same reference again.
                        scenesMap.put("S" + scenes.getScenesKeyValue(), ary);
                    } else {
                        ary.add(scenes);
                        scenesMap.put("S" + scenes.getScenesKeyValue(), ary);
                    }
                }
            } else return;
        }
        ArrayList<ArrayList<Scenes>> scenesArray = new ArrayList<>();
        for (Map.Entry<String, ArrayList<Scenes>> entry : scenesMap.entrySet()) {
            scenesArray.add(entry.getValue());
        }
        for (ArrayList<Scenes> scene : scenesArray) {
            View view = getLayoutInflater().inflate(R.layout.scene_list_view, null);
            view.findViewById(R.id.grupname).setVisibility(View.GONE);
            TextView textView = view.findViewById(R.id.nodeOrSceneName);
            // The row is labelled with the name of the first device's copy of the scene; copies on
            // other devices may carry other names.
            textView.setText(scene.get(0).getScenesName());
            ImageView imageButton = view.findViewById(R.id.nodeOrSceneIcon);
            imageButton.setImageResource(R.drawable.scene_control_on_screen3_v2);
            // The tag holds the whole merged list, so one tap triggers the scene on every device
            // sharing that key through invokeGroupSceneList.
            view.setTag(scene);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Scenes> scene = (ArrayList<Scenes>) v.getTag();
                    // The BusCom is built with the uuid currently stored in settings rather than
                    // one of the scene's devices; each Scenes object carries its own uuid and
                    // address for the call.
                    BusCom com = new BusCom(SceneDetailsActivity.this, AppSettingsSmartLiving.getUuid());
                    com.invokeGroupSceneList(scene, new CallBack() {
                        @Override
                        public void onCallback(Object obj, String result) {

                        }
                    });
                }
            });
            // A long press opens SceneDetails with the merged list and the group name taken from
            // the first device.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(Idm.getActivity(), SceneDetails.class);
                    intent.putExtra("SCENES", scene);
                    intent.putExtra("GROUP_NAME", GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroupName());
                    startActivity(intent);
                    // Returning false leaves the long press unconsumed, unlike the node rows,
                    // which return true.
                    return false;
                }
            });
            mainLayout.addView(view, layoutParams);
        }
        // Second block: one row per node of every device, with its name, an icon chosen from the
        // node and firmware version, and handlers that depend on the node type.
        for (final GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition)) {
            if (groupData != null && groupData.getGroup() != null && groupData.getGroup().getNodeList() != null) {
                for (final Node node : groupData.getGroup().getNodeList()) {
                    // Each RGB controller node triggers a full RGB subtype pass over all devices;
                    // nodes that already have a subtype are skipped inside it.
                    if (node.getNodeType() == AppConstrants.DALI_SLRGBC) {
                        getRgbValueAndSet();
                    }
                    View view = getLayoutInflater().inflate(R.layout.scene_list_view, null);
                    view.findViewById(R.id.grupname).setVisibility(View.GONE);
                    TextView textView = view.findViewById(R.id.nodeOrSceneName);
                    textView.setText(node.getNodeName());
                    // Nodes flagged with an error level get a red label, and all others a white
                    // one.
                    if (node.isErrorLevel()) {
                        textView.setTextColor(Color.RED);
                    } else {
                        textView.setTextColor(Color.WHITE);
                    }
                    // A device without its own firmware version falls back to the version stored
                    // in settings when the icon is picked.
                    int resId = NodeUtils.getNodeImage(node, groupData.getFwVar() == null ? AppSettingsSmartLiving.getFwVar() : groupData.getFwVar());

                    ImageView imageButton = view.findViewById(R.id.nodeOrSceneIcon);
                    imageButton.setImageResource(resId);
                    // The undefined-button icon marks a node the icon lookup could not place, and
                    // the label says so.
                    if (resId == R.drawable.undefined_button_off_v3) {
                        textView.setText(String.format("%s (Unavailable)", node.getNodeName()));
                    }
                    view.setTag(node);
                    // Long press opens a type-specific screen: door locks get the PIN change
                    // dialog, IR blasters open IRBlasterNode, and all other nodes open NodeDetails
                    // with the node, group and device data.
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (AppConstrants.DALI_SLDLC == node.getNodeType()) {
                                // The device address of a node is twice its key plus one; for
                                // example, key 5 gives 11. The same formula is used for status,
                                // type and door commands throughout this class.
                                int which = node.getNodeKey() * 2 + 1;
                                Change_Pass(which);
                            } else if (AppConstrants.DALI_SLIRB == node.getNodeType()) {
                                Intent intent = new Intent(SceneDetailsActivity.this, IRBlasterNode.class);
                                intent.putExtra("node", node);
                                startActivity(intent);
                                AppSettingsSmartLiving.setDeviceIpAddress(groupData.getIpAddress());
                                AppSettingsSmartLiving.setMacAddress(groupData.getMacAddress());
                                AppSettingsSmartLiving.setUuid(groupData.getUuid());
                            } else {
                                AppSettingsSmartLiving.setDeviceIpAddress(groupData.getIpAddress());
                                AppSettingsSmartLiving.setMacAddress(groupData.getMacAddress());
                                AppSettingsSmartLiving.setUuid(groupData.getUuid());

                                System.out.println("nodeeeeeeeeeeeeeeeeeeeeeeeee : " + groupData.getUuid());
                                // Reads the node back from the row's tag, shadowing the captured
                                // node; it is the same object that was tagged when the row was
                                // built.
                                Node node = (Node) v.getTag();
                                Intent intent = new Intent(Idm.getActivity(), NodeDetails.class);
                                intent.putExtra("NODE", node);
                                intent.putExtra("GROUP", groupData.getGroup());
                                intent.putExtra("GROUP_DATA", groupData);
                                Idm.getActivity().startActivity(intent);
                                AppSettingsSmartLiving.setDname(groupData.getdName());
                                AppSettingsSmartLiving.setUuid(groupData.getUuid());
                                AppSettingsSmartLiving.setFwVar(groupData.getFwVar());
                                AppSettingsSmartLiving.setDeviceName(groupData.getdName());
                            }
                            // Returning true consumes the long press, so the row's click toggle
                            // does not also fire when the finger lifts.
                            return true;
                        }
                    });

                    // Only nodes with keys below 64 get a click handler; rows for higher keys
                    // respond to a long press only.
                    if (node.getNodeKey() < 64) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (AppConstrants.DALI_SLDLC == node.getNodeType()) {
                                    // Settings must point at this device before Open_Door runs,
                                    // because the door dialog reads the address and uuid from
                                    // settings rather than from groupData.
                                    AppSettingsSmartLiving.setDeviceIpAddress(groupData.getIpAddress());
                                    AppSettingsSmartLiving.setUuid(groupData.getUuid());
                                    AppSettingsSmartLiving.setMacAddress(groupData.getMacAddress());
                                    Dialog mDialog = SceneDetailsActivity.Open_Door(node.getNodeKey() * 2 + 1, SceneDetailsActivity.this, new CallBack() {
                                        @Override
                                        public void onCallback(Object obj, String status) {
                                            // The door dialog reports the reply status in both
                                            // outcomes; only "Done" toggles the node.
                                            if (status.equals("Done")) {
                                                nodeClickEvent(groupData, node, "OK_CLICK");
                                            }
                                        }
                                    }, node);
                                    mDialog.show();
                                } else if (AppConstrants.DALI_SLRGBC == node.getNodeType()) {
                                    nodeClickEvent(groupData, node, "OK_CLICK");
                                    getRgbValueAndSet();
                                } else {
                                    nodeClickEvent(groupData, node, "OK_CLICK");
                                }
                            }
                        });
                    }
                    // Setting a click listener makes a view clickable, so the availability check
                    // has to come after it for "Not Available" nodes to stay unclickable; long
                    // press still works on them.
                    if (node.getNodeState().equals("Not Available")) {
                        view.setClickable(false);
                    } else {
                        view.setClickable(true);
                    }
                    mainLayout.addView(view, layoutParams);
                }
            } else return;
        }

        boolean isAddLabel = mainLayout.getChildCount() == 0; // nothing listed yet
        // Third block: sensor rows with an icon chosen by the sensor type and enabled state;
        // tapping asks the sensor to identify itself, and a long press opens
        // SensorDetailsActivity.
        for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition)) {
            if (groupData != null && groupData.getGroup() != null && groupData.getGroup().getSenList() != null) {
                for (final Sensor sen : groupData.getGroup().getSenList()) {
                    View view = getLayoutInflater().inflate(R.layout.scene_list_view, null);
                    view.findViewById(R.id.grupname).setVisibility(View.GONE);
                    TextView textView = view.findViewById(R.id.nodeOrSceneName);
                    textView.setText(sen.getName());
                    ImageView imageButton = view.findViewById(R.id.nodeOrSceneIcon);
                    imageButton.setImageResource(R.drawable.sensor);
                    // A sensor whose type is still null keeps the generic sensor icon set above;
                    // types that are filled in later by the sensor fetch only show after the next
                    // rebuild.
                    if (sen.getType() != null) {
                        switch (sen.getType()) {
                            case 1:
                                if (sen.IsEnabled()) {
                                    imageButton.setImageResource(R.drawable.switch_sensor_on);
                                } else {
                                    imageButton.setImageResource(R.drawable.switch_sensor_off);
                                }
                                break;
                            case 3:
                                if (sen.IsEnabled()) {
                                    imageButton.setImageResource(R.drawable.occopancy_sensor_on);
                                } else {
                                    imageButton.setImageResource(R.drawable.occopancy_sensor_off);
                                }
                                break;
                            case 4:
                                if (sen.IsEnabled()) {
                                    imageButton.setImageResource(R.drawable.lux_sensor_on);
                                } else {
                                    imageButton.setImageResource(R.drawable.lux_sensor_off);
                                }
                                break;
                            case 12: //gas sensor
                                if (sen.IsEnabled()) {
                                    imageButton.setImageResource(R.drawable.gas_sensor_on);
                                } else {
                                    imageButton.setImageResource(R.drawable.gas_sensor_off);
                                }
                                break;
                            case 6:
                                if (sen.IsEnabled()) {
                                    imageButton.setImageResource(R.drawable.temperature_sensor_on);
                                } else {
                                    imageButton.setImageResource(R.drawable.temperature_sensor_off);
                                }
                                break;
                            case 7:
                                if (sen.IsEnabled()) {
                                    imageButton.setImageResource(R.drawable.humidity_sensor_on);
                                } else {
                                    imageButton.setImageResource(R.drawable.humidity_sensor_off);
                                }
                                break;
                            case 10: //door sensor
                                if (sen.IsEnabled()) {
                                    imageButton.setImageResource(R.drawable.door_sensor_on);
                                } else {
                                    imageButton.setImageResource(R.drawable.door_sensor_off);
                                }
                                break;
                            default:
                                imageButton.setImageResource(R.drawable.sensor);
                        }
                    }
                    // The sensor is stored as the tag so the long-press handler can read it back
                    // from the view.
                    view.setTag(sen);
                    mainLayout.addView(view, layoutParams);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap starts a new IdentifySenTask for this sensor; the task
                            // rebuilds the list when it finishes.
                            new IdentifySenTask(true, sen).execute();
                        }
                    });
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Settings are pointed at this sensor's device before the details
                            // screen opens, since later calls read the device address from
                            // settings.
                            AppSettingsSmartLiving.setDeviceIpAddress(groupData.getIpAddress());
                            AppSettingsSmartLiving.setMacAddress(groupData.getMacAddress());
                            AppSettingsSmartLiving.setUuid(groupData.getUuid());
                            Sensor sensor = (Sensor) v.getTag();
                            Intent intent = new Intent(Idm.getActivity(), SensorDetailsActivity.class);
                            intent.putExtra("SENSOR", sensor);
                            intent.putExtra("GROUP", groupData.getGroup());
                            intent.putExtra("GROUP_DATA", groupData);
                            Idm.getActivity().startActivity(intent);
                            return false;
                        }
                    });
                }
                // Any device with a sensor list, even an empty one, clears the flag, so the
                // not-found label appears only when no rows were added and no device has a sensor
                // list.
                isAddLabel = false;
            } else return;
        }
        if (isAddLabel) {
            findViewById(R.id.devices_not_found_tv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.devices_not_found_tv).setVisibility(View.GONE);
        }
    }

    /**
     * Toggles a node on its device. The state text decides the direction: anything containing "ON"
     * is switched off, and any other state is switched on. The reply callback then updates the
     * node and republishes the shared list.
     */
    private void nodeClickEvent(GroupData groupData, Node node, String status) {
        if ("OK_CLICK".equals(status)) {
            // The device's address, MAC and uuid are stored first, because the BusCom uuid and the
            // address passed to the command are read back from settings.
            AppSettingsSmartLiving.setDeviceIpAddress(groupData.getIpAddress());
            AppSettingsSmartLiving.setMacAddress(groupData.getMacAddress());
            AppSettingsSmartLiving.setUuid(groupData.getUuid());
            BusCom com = new BusCom(SceneDetailsActivity.this, AppSettingsSmartLiving.getUuid());
            if (node.getNodeState().contains("ON")) {
                com.setOffNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                    @Override
                    public void onCallback(Object obj, String result) {
                        // The node is updated only in the reply callback, to OFF at level 0; the
                        // reply text is not checked.
                        node.setNodeState("OFF");
                        node.setNodeLevel(0);
                        synchronized (GroupsSelectionFragment.finalGroupData) {
                            // Posting the same list again notifies observers, which makes
                            // onCreate's observer rebuild the rows with the new state.
                            GroupsSelectionFragment.finalGroupData.postValue(GroupsSelectionFragment.finalGroupData.getValue());
                        }
                    }
                });
            } else {
                com.setOnNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                    @Override
                    public void onCallback(Object obj, String result) {
                        node.setNodeState("ON");
                        // Switched-on nodes are recorded at level 254.
                        node.setNodeLevel(254);
                        synchronized (GroupsSelectionFragment.finalGroupData) {
                            GroupsSelectionFragment.finalGroupData.postValue(GroupsSelectionFragment.finalGroupData.getValue());
                        }
                    }
                });
            }
        }
    }

    /**
     * For a group of exactly one device whose items add up to one (nodes, plus scenes, plus
     * sensors), opens that item's screen directly instead of the list. For example, one node with
     * null scene and sensor lists gives a count of 1, and the node's screen opens.
     */
    private void checkIfOnlyOneNode() {
        ArrayList<GroupData> groupDataArrayList = GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition);
        // With more than one device, every condition below fails, the count stays 0, and nothing
        // happens.
        int nodeCount = 0;
        if (groupDataArrayList != null && groupDataArrayList.size() == 1 && groupDataArrayList.get(0) != null && groupDataArrayList.get(0).getGroup() != null &&
                groupDataArrayList.get(0).getGroup().getNodeList() != null) {
            // A non-null but empty node list adds 0 here, so a lone sensor or scene can still make
            // the count 1.
            nodeCount = groupDataArrayList.get(0).getGroup().getNodeList().size() + nodeCount;
        }
        if (groupDataArrayList != null && groupDataArrayList.size() == 1 && groupDataArrayList.get(0) != null && groupDataArrayList.get(0).getGroup() != null
                &&
                groupDataArrayList.get(0).getGroup() != null && groupDataArrayList.get(0).getGroup().getScenesList() != null &&
                groupDataArrayList.get(0).getGroup().getScenesList().size() > 0) {
            nodeCount = groupDataArrayList.get(0).getGroup().getScenesList().size() + nodeCount;
        }
        if (groupDataArrayList != null && groupDataArrayList.size() == 1 && groupDataArrayList.get(0) != null && groupDataArrayList.get(0).getGroup() != null
                &&
                groupDataArrayList.get(0).getGroup() != null && groupDataArrayList.get(0).getGroup().getSenList() != null &&
                groupDataArrayList.get(0).getGroup().getSenList().size() > 0) {
            nodeCount = groupDataArrayList.get(0).getGroup().getSenList().size() + nodeCount;
        }
        // All jumps below happen only after the group password step, that is, when
        // IS_GROUP_PASS_DISPLAYED is true.
        if (nodeCount == 1) {
            if (groupDataArrayList != null && groupDataArrayList.size() == 1 && groupDataArrayList.get(0) != null && groupDataArrayList.get(0).getGroup() != null
                    &&
                    groupDataArrayList.get(0).getGroup() != null && groupDataArrayList.get(0).getGroup().getNodeList() != null &&
                    groupDataArrayList.get(0).getGroup().getNodeList().size() > 0) {
                // A lone door lock opens the PIN dialog at once; a correct PIN then toggles that
                // node through nodeClickEvent.
                if (AppConstrants.DALI_SLDLC == GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup().getNodeList().get(0)
                        .getNodeType()) {
                    if (IS_GROUP_PASS_DISPLAYED) {
                        // The door dialog reads the device address from settings, which this
                        // branch does not set beforehand.
                        Dialog mDialog = SceneDetailsActivity.Open_Door((GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup().getNodeList().get(0).getNodeKey() *
                                        2 + 1), SceneDetailsActivity.this,
                                new CallBack() {
                                    @Override
                                    public void onCallback(Object obj, String status) {
                                        if (status.equals("Done")) {
                                            nodeClickEvent(GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0),
                                                    GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup().getNodeList()
                                                            .get(0), "OK_CLICK");
                                        }
                                    }
                                }, GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup().getNodeList().get(0));
                        mDialog.show();
                    }
                } else if (AppConstrants.DALI_SLIRB == GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup().getNodeList().get(0)
                        .getNodeType()) {
                    // A lone IR blaster replaces this screen with IRBlasterNode; finish is called
                    // before starting it, and settings are updated right after.
                    if (IS_GROUP_PASS_DISPLAYED) {
                        finish();
                        Intent intent = new Intent(SceneDetailsActivity.this, IRBlasterNode.class);
                        intent.putExtra("node", GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0)
                                .getGroup().getNodeList().get(0));
                        startActivity(intent);
                        AppSettingsSmartLiving.setDeviceIpAddress(GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getIpAddress());
                        AppSettingsSmartLiving.setMacAddress(GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getMacAddress());
                        AppSettingsSmartLiving.setUuid(GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getUuid());
                    }
                } else if (IS_GROUP_PASS_DISPLAYED && GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).size() > 0
                        && GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup() != null &&
                        GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup().getNodeList() != null
                        && GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup().getNodeList().size() > 0 &&
                        255 != GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup().getNodeList().get(0)
                                .getNodeType()
                ) {
                    // Any other lone node, except type 255, opens NodeDetails with the back stack
                    // cleared above it, and this screen closes.
                    AppSettingsSmartLiving.setDeviceIpAddress(GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getIpAddress());
                    AppSettingsSmartLiving.setMacAddress(GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getMacAddress());
                    AppSettingsSmartLiving.setUuid(GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getUuid());
                    Intent intent = new Intent(Idm.getActivity(), NodeDetails.class);
                    intent.putExtra("NODE", GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0)
                            .getGroup().getNodeList().get(0));
                    intent.putExtra("GROUP", GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroup());
                    intent.putExtra("GROUP_DATA", GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Idm.getActivity().startActivity(intent);
                    finish();
                }
            }
            // A lone sensor opens SensorDetailsActivity after settings are pointed at its device.
            if (groupDataArrayList != null && groupDataArrayList.size() == 1 && groupDataArrayList.get(0) != null && groupDataArrayList.get(0).getGroup() != null
                    &&
                    groupDataArrayList.get(0).getGroup() != null && groupDataArrayList.get(0).getGroup().getSenList() != null &&
                    groupDataArrayList.get(0).getGroup().getSenList().size() > 0) {
                if (IS_GROUP_PASS_DISPLAYED) {
                    AppSettingsSmartLiving.setDeviceIpAddress(groupDataArrayList.get(0).getIpAddress());
                    AppSettingsSmartLiving.setMacAddress(groupDataArrayList.get(0).getMacAddress());
                    AppSettingsSmartLiving.setUuid(groupDataArrayList.get(0).getUuid());
                    Sensor sensor = groupDataArrayList.get(0).getGroup().getSenList().get(0);
                    Intent intent = new Intent(Idm.getActivity(), SensorDetailsActivity.class);
                    intent.putExtra("SENSOR", sensor);
                    intent.putExtra("GROUP", groupDataArrayList.get(0).getGroup());
                    intent.putExtra("GROUP_DATA", groupDataArrayList.get(0));
                    Idm.getActivity().startActivity(intent);
                    finish();
                }
            }
            // A lone scene opens SceneDetails with the device's scene list and the group name.
            if (groupDataArrayList != null && groupDataArrayList.size() == 1 && groupDataArrayList.get(0) != null && groupDataArrayList.get(0).getGroup() != null
                    &&
                    groupDataArrayList.get(0).getGroup() != null && groupDataArrayList.get(0).getGroup().getScenesList() != null &&
                    groupDataArrayList.get(0).getGroup().getScenesList().size() > 0) {
                if (IS_GROUP_PASS_DISPLAYED) {
                    Intent intent = new Intent(Idm.getActivity(), SceneDetails.class);
                    intent.putExtra("SCENES", groupDataArrayList.get(0).getGroup().getScenesList());
                    intent.putExtra("GROUP_NAME", GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getGroupName());
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Builds a non-cancelable keypad dialog that checks a 4-digit PIN on the door node at address
     * add, using the device address and uuid stored in settings. It reports the reply status to
     * callback, and after a refusal it also closes the calling activity unless that activity is
     * MainActivity. The caller must call show.
     */
    public static Dialog Open_Door(final int add, final FragmentActivity actvity, final CallBack callback, Node node) {
        final StringBuffer isValidCancel = new StringBuffer();
        final Dialog dialog = new Dialog(actvity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.door_lock_dialog);
        // Back and outside taps cannot close the dialog; only the cancel button, the timed
        // dismissals and the forgot-password flow can.
        dialog.setCancelable(false);
        Display display = actvity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        final EditText doorPassEd = dialog.findViewById(R.id.doorPassEd);
        TextView doorTitleTv = dialog.findViewById(R.id.doorTitleTv);
        doorTitleTv.setText("Please Enter Password");
        // The window is sized in pixels from the display: 200 less than the full width and 100
        // less than the full height.
        dialog.getWindow().setLayout(width - 200, height - 100);

        // Forgot password offers options for this node; choosing "recover" checks the internet
        // connection first, and only then asks the device for its PIN.
        dialog.findViewById(R.id.forgotPassword).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.forgotPassword).setOnClickListener(v -> {
            SensorDetailsActivity.dialogPasswordForgot(actvity, "Forgot Password", "Select any one option",
                    node.getNodeKey(), new CallBack() {
                        @Override
                        public void onCallback(Object obj, String statusType) {
                            if (statusType != null && statusType.equals("recover")) {
                                SettingActivity.isConnectingToInternet(actvity, new CallBack(){

                                    @Override
                                    public void onCallback(Object obj, String result) {
                                        // The connectivity callback may arrive off the UI thread,
                                        // so the dialog and alert work is moved to the activity's
                                        // UI thread.
                                        boolean isInternet = (boolean) obj;
                                        actvity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isInternet) {
                                                    // The uuids of every device in the selected group
                                                    // are collected and passed on with the recovered
                                                    // PIN.
                                                    List<String> tempUUIDList = new ArrayList<>();
                                                    for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue()
                                                            .get(GroupsSelectionFragment.selectedGroupPosition)) {
                                                        tempUUIDList.add(groupData.getUuid());
                                                    }
                                                    new BusCom(actvity, AppSettingsSmartLiving.getUuid()).GetDoorPass(add,
                                                            AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                                                                @Override
                                                                public void onCallback(Object obj, String StringPass) {
                                                                    // The reply has the form "PV:NV", two decimal
                                                                    // numbers; a reply without a colon or with
                                                                    // non-numeric parts throws inside this callback.
                                                                    String[] data = StringPass.split(":");
                                                                    int PV = Integer.parseInt(data[0]);
                                                                    int NV = Integer.parseInt(data[1]);
                                                                    // each byte holds two password digits, low nibble first
                                                                    StringBuffer pass = new StringBuffer().append((char) ('0' + (PV & 0x0f))).append((char) ('0' + ((PV & 0xf0) >> 4))).append((char) ('0' + (NV & 0x0f)))
                                                                            .append((char) ('0' + ((NV & 0xf0) >> 4)));
                                                                    new checkDeviceRegisterOrNotTask(new CallBack() {
                                                                        @Override
                                                                        public void onCallback(Object obj, String status) {
                                                                            // The PIN dialog is dismissed once the recovery task
                                                                            // reports back, whatever the status.
                                                                            dialog.dismiss();
                                                                        }
                                                                    }, true, actvity, tempUUIDList, pass.toString(), false, node.getNodeName()).execute();
                                                                }

                                                            });
                                                } else {
                                                    DialogUtils.showAlertDialog(actvity, "Forgot Password", "Please check your network",
                                                            "OK", R.drawable.network_not_available, null);
                                                }

                                            }
                                        });
                                    }
                                });

                            }
                        }
                    }).show();
        });

        // Each digit key appends its digit to the field; the field is not limited here, so longer
        // entries are caught by the length check on OK.
        dialog.findViewById(R.id.one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "1");
            }
        });
        dialog.findViewById(R.id.two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "2");
            }
        });
        dialog.findViewById(R.id.three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "3");
            }
        });
        dialog.findViewById(R.id.four).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "4");
            }
        });
        dialog.findViewById(R.id.five).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "5");
            }
        });
        dialog.findViewById(R.id.six).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "6");
            }
        });
        dialog.findViewById(R.id.seven).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "7");
            }
        });
        dialog.findViewById(R.id.eight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "8");
            }
        });
        dialog.findViewById(R.id.nine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "9");
            }
        });
        dialog.findViewById(R.id.zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorPassEd.setText(doorPassEd.getText().toString() + "0");
            }
        });
        // Back removes the last character and does nothing on an empty field.
        dialog.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = doorPassEd.getText().toString();
                if (data.length() > 0) {
                    doorPassEd.setText(data.substring(0, data.length() - 1));
                }
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // On OK the entry must be exactly four characters; anything else is refused locally
        // without contacting the device.
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = doorPassEd.getText().toString();
                if (data.length() != 4) {
                    doorPassEd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                    doorPassEd.setText("Access Denied");
                    doorPassEd.setTextColor(Color.RED);
                    doorPassEd.setInputType(InputType.TYPE_NULL);
                    doorPassEd.setBackgroundResource(R.drawable.password_field_error);
                    // After one second the dialog closes, and the calling activity finishes unless
                    // it is MainActivity, so a wrong-length PIN leaves the node's screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                            if (!actvity.getClass().getName().equals(MainActivity.class.getName())) {
                                actvity.finish();
                            }
                        }
                    }, 1000);
                } else {
                    // The four digits are peeled off from the right by modulus; for example,
                    // "0507" parses to 507, giving on=7, tnn=0, hn=5, tn=0, so a leading zero
                    // still arrives as tn=0.
                    int tn = 0, hn = 0, tnn = 0, on = 0;
                    if (data.length() > 0) {
                        int nos = Integer.parseInt(data);
                        on = (nos % 10);
                        nos = nos / 10;
                        tnn = (nos % 10);
                        nos = nos / 10;
                        hn = (nos % 10);
                        nos = nos / 10;
                        tn = (nos % 10);
                        nos = nos / 10;
                    }
                    // The digits go to the device most significant first, together with the
                    // address and the device address read from settings.
                    new BusCom(actvity, AppSettingsSmartLiving.getUuid()).OpenDoor(add, tn, hn, tnn, on, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object obj, String status) {
                            if (status.equals("Done")) {
                                doorPassEd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                                doorPassEd.setInputType(InputType.TYPE_NULL);
                                doorPassEd.setText("Access Granted");
                                doorPassEd.setBackgroundResource(R.drawable.password_field_ok);
                                // The caller is told of success at once, while the "Access
                                // Granted" text stays on screen for one second before the dialog
                                // closes.
                                callback.onCallback(null, status);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            isValidCancel.append("Valid");
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                        }

                                    }
                                }, 1000);
                            } else {
                                // Any status other than "Done" counts as refused: the caller is
                                // still called with that status, and one second later the dialog
                                // and, outside MainActivity, the calling activity close.
                                doorPassEd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                                doorPassEd.setText("Access Denied");
                                doorPassEd.setTextColor(Color.RED);
                                doorPassEd.setInputType(InputType.TYPE_NULL);
                                doorPassEd.setBackgroundResource(R.drawable.password_field_error);
                                callback.onCallback(null, status);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                        }
                                        if (!actvity.getClass().getName().equals(MainActivity.class.getName())) {
                                            actvity.finish();
                                        }
                                    }
                                }, 1000);

                            }
                        }
                    });
                }
            }
        });
        return dialog;
    }

    /**
     * Reads the door node's current PIN from the device, then runs a three-step dialog: old PIN,
     * new PIN, and confirmation. The new PIN is written only when the old one matched and both new
     * entries agree.
     */
    private void Change_Pass(final int add) {
        new BusCom(SceneDetailsActivity.this, AppSettingsSmartLiving.getUuid()).GetDoorPass(add, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
            @Override
            public void onCallback(Object obj, String s) {
                // Keeps the first error only: an old-PIN mismatch is recorded but not shown until
                // the confirmation step, so the user goes through all three entries either way.
                final StringBuilder errorMsg = new StringBuilder();
                String[] data = s.split(":");
                // The stored PIN arrives as "PV:NV" with two digits packed in each byte, low
                // nibble first, so it can be compared without asking the device again.
                final int PV = Integer.parseInt(data[0]);
                final int NV = Integer.parseInt(data[1]);
                // The number of characters in step counts the entries accepted so far: 0 means old
                // PIN, 1 means new PIN, and 2 means confirmation.
                final StringBuilder step = new StringBuilder();
                final StringBuilder newPass = new StringBuilder();
                final Dialog dialog = new Dialog(SceneDetailsActivity.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.door_lock_dialog);
                Display display = SceneDetailsActivity.this.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                final EditText doorPassEd = dialog.findViewById(R.id.doorPassEd);
                final TextView doorTitleTv = dialog.findViewById(R.id.doorTitleTv);
                doorTitleTv.setText("Enter Old Password");
                // Same keypad layout and sizing as Open_Door, but this dialog stays cancelable.
                dialog.getWindow().setLayout(width - 200, height - 100);
                dialog.findViewById(R.id.one).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "1");
                    }
                });
                dialog.findViewById(R.id.two).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "2");
                    }
                });
                dialog.findViewById(R.id.three).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "3");
                    }
                });
                dialog.findViewById(R.id.four).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "4");
                    }
                });
                dialog.findViewById(R.id.five).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "5");
                    }
                });
                dialog.findViewById(R.id.six).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "6");
                    }
                });
                dialog.findViewById(R.id.seven).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "7");
                    }
                });
                dialog.findViewById(R.id.eight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "8");
                    }
                });
                dialog.findViewById(R.id.nine).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "9");
                    }
                });
                dialog.findViewById(R.id.zero).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doorPassEd.setText(doorPassEd.getText().toString() + "0");
                    }
                });
                dialog.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String data = doorPassEd.getText().toString();
                        if (data.length() > 0) {
                            doorPassEd.setText(data.substring(0, data.length() - 1));
                        }
                    }
                });
                dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String data = doorPassEd.getText().toString();
                        // Entries that are not exactly four characters are ignored: OK does
                        // nothing and the step does not advance.
                        if (data.length() == 4) {
                            if (step.length() == 0) {
                                int nos = Integer.parseInt(data);
                                int on = (nos % 10);
                                nos = nos / 10;
                                int tnn = (nos % 10);
                                nos = nos / 10;
                                int hn = (nos % 10);
                                nos = nos / 10;
                                int tn = (nos % 10);
                                nos = nos / 10;
                                // Packs the entry as the device stores it. For example, "1234"
                                // gives tn=1, hn=2, tnn=3, on=4, so np = 2<<4|1 = 33 and op =
                                // 4<<4|3 = 67, which must equal PV and NV.
                                int np = hn << 4 | tn;
                                int op = on << 4 | tnn;
                                doorPassEd.setText("");
                                doorTitleTv.setText("Enter New Password");
                                step.append("*");
                                if (PV != np || NV != op) {
                                    if (errorMsg.length() == 0) {
                                        errorMsg.append("Old Password Mismatch");
                                    }

                                }
                            } else if (step.length() == 1) {
                                // The new PIN is kept as text so the confirmation can be compared
                                // character for character.
                                newPass.append(data);
                                doorPassEd.setText("");
                                doorTitleTv.setText("Confirm New Password");
                                step.append("*");

                            } else if (step.length() == 2) {
                                // A matching confirmation is split into digits the same way
                                // Open_Door splits its entry, ready for SetDoorPass.
                                if (newPass.toString().equals(data)) {
                                    int nos = Integer.parseInt(data);
                                    int on = (nos % 10);
                                    nos = nos / 10;
                                    int tnn = (nos % 10);
                                    nos = nos / 10;
                                    int hn = (nos % 10);
                                    nos = nos / 10;
                                    int tn = (nos % 10);
                                    nos = nos / 10;
                                    // A remembered old-PIN mismatch stops the change here: the
                                    // message is shown and the dialog closes after 800 ms without
                                    // writing to the device.
                                    if (errorMsg.length() > 0) {
                                        doorPassEd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                                        doorPassEd.setInputType(InputType.TYPE_NULL);
                                        doorPassEd.setText(errorMsg.toString());
                                        doorPassEd.setBackgroundResource(R.drawable.password_field_error);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        }, 800);
                                        return;
                                    }
                                    new BusCom(SceneDetailsActivity.this, AppSettingsSmartLiving.getUuid()).SetDoorPass(add, tn, hn, tnn, on, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                                        @Override
                                        public void onCallback(Object obj, String status) {
                                            // Only a "Done" reply counts as success; any other
                                            // status shows "Password Not Set", and the dialog
                                            // closes after 800 ms either way.
                                            if (status.equals("Done")) {
                                                doorPassEd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                                                doorPassEd.setInputType(InputType.TYPE_NULL);
                                                doorPassEd.setText("Password Changed");
                                                doorPassEd.setBackgroundResource(R.drawable.password_field_ok);

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 800);
                                            } else {
                                                doorPassEd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                                                doorPassEd.setInputType(InputType.TYPE_NULL);
                                                doorPassEd.setText("Password Not Set");
                                                doorPassEd.setBackgroundResource(R.drawable.password_field_error);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 800);
                                            }
                                        }
                                    });
                                } else {
                                    // When the confirmation differs, the old-PIN error takes
                                    // precedence if there was one; otherwise "Password Mismatch"
                                    // is shown before the dialog closes.
                                    if (errorMsg.length() == 0) {
                                        errorMsg.append("Password Mismatch");
                                    }
                                    if (errorMsg.length() > 0) {
                                        doorPassEd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                                        doorPassEd.setInputType(InputType.TYPE_NULL);
                                        doorPassEd.setText(errorMsg.toString());
                                        doorPassEd.setBackgroundResource(R.drawable.password_field_error);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        }, 800);
                                    }

                                }
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Background fetch of live node levels, node types and sensor data for the selected group,
     * followed by a rebuild of the list. The rebuild happens in onPostExecute, or in the sensor
     * callback when sensors were queried.
     */
    public class ScenceAndNodeTask extends AsyncTask {

        /**
         * Created only when isShowProgressDialog is true; it may be dismissed in onPostExecute or
         * in the sensor callback, whichever runs first while it is showing.
         */
        private ProgressDialog progressDialog = null;
        /**
         * Stays true when no device has sensors. When sensors are queried it turns false, and the
         * sensor callback then does the rebuild instead of onPostExecute.
         */
        private boolean isSenDataReceived = true;
        private boolean isShowProgressDialog;

        public ScenceAndNodeTask(boolean isShowProgressDialog) {
            this.isShowProgressDialog = isShowProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            if (isShowProgressDialog) {
                progressDialog = CommonDialogUtils.createProgressDialog(SceneDetailsActivity.this);
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition)) {
                    // Each device's node status is fetched only once: the flag set below makes
                    // later runs of this task skip devices already done.
                    if (groupData.getGroup() != null && groupData.getGroup().getNodeList() != null && !groupData.getGroup().isNodeStatusFetched()) {
                        int nodeIds[] = new int[groupData.getGroup().getNodeList().size()];
                        BusCom busCom = new BusCom(SceneDetailsActivity.this, groupData.getUuid());
                        for (int i = 0; i < groupData.getGroup().getNodeList().size(); i++) {
                            // Addresses use key*2+1, in the same order as the node list, so
                            // results[i] belongs to node i.
                            nodeIds[i] = groupData.getGroup().getNodeList().get(i).getNodeKey() * 2 + 1;
                        }
                        int[] results = busCom.getNodeStatus(groupData.getIpAddress(), SceneDetailsActivity.this, nodeIds);
                        groupData.getGroup().setNodeStatusFetched(true);
                        List<Node> untypedNodes = new ArrayList<>();
                        for (int i = 0; i < groupData.getGroup().getNodeList().size(); i++) {
                            // A negative result leaves that node's level, state and type as they
                            // were, and the node is not sent for typing.
                            if (results[i] >= 0) {
                                // Only nodes that answered and still have type -1 are typed after
                                // this pass.
                                if (groupData.getGroup().getNodeList().get(i).getNodeType() == -1) {
                                    untypedNodes.add(groupData.getGroup().getNodeList().get(i));
                                }
                                groupData.getGroup().getNodeList().get(i).setNodeLevel(results[i]);
                                // A level of 0 means OFF and any positive level means ON; the
                                // level itself is kept as well.
                                if (results[i] == 0) {
                                    groupData.getGroup().getNodeList().get(i).setNodeState("OFF");
                                } else {
                                    groupData.getGroup().getNodeList().get(i).setNodeState("ON");
                                }
                            }
                        }
                        // Runs the typing requests on this background thread before moving on to
                        // the sensors.
                        getNodeType(busCom, groupData.getIpAddress(), SceneDetailsActivity.this, untypedNodes);
                    }
                }
                JSONObject request = new JSONObject();
                // All sensors of every device in the group go into one request keyed by sensor
                // tag, with "?" asking for type, state and Lux. A tag shared by two devices keeps
                // only one entry.
                for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition)) {
                    if (groupData.getGroup().getSenList() != null && groupData.getGroup().getSenList().size() > 0) {
                        isSenDataReceived = false;
                        for (Sensor sen : groupData.getGroup().getSenList()) {
                            JSONObject sensorRequest = new JSONObject();
                            sensorRequest.put("type", "?");
                            sensorRequest.put("state", "?");
                            sensorRequest.put("Lux", "?");
                            request.put(sen.getTag(), sensorRequest);
                        }
                    }
                }
                if (request.length() > 0) {
                    // The whole sensor request goes to the first device in the group, using its
                    // MAC, uuid and address.
                    AppSettings.setMacAddress(GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getMacAddress());
                    BusCom busCom = new BusCom(SceneDetailsActivity.this, GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getUuid());
                    busCom.GetControllerInstanceInfo(request, GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getIpAddress(),
                            new CallBack(){
                                @Override
                                public void onCallback(Object obj, String status) {
                                    // The reply maps each sensor tag to an object; every sensor in
                                    // any device whose tag equals the key gets the values found in
                                    // it.
                                    JSONObject instanceInfo = (JSONObject) obj;
                                    Iterator<String> buscomKeys = instanceInfo.keys();
                                    try {
                                        while (buscomKeys.hasNext()) {
                                            String buscomKey = buscomKeys.next();
                                            JSONObject senObject = instanceInfo.getJSONObject(buscomKey);

                                            for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue()
                                                    .get(GroupsSelectionFragment.selectedGroupPosition)) {
                                                if (groupData.getGroup().getSenList() == null) continue;
                                                for (Sensor sen : groupData.getGroup().getSenList()) {
                                                    if (sen.getTag().equals(buscomKey)) {
                                                        if (sen.getTag().equals(buscomKey)) {
                                                            if (senObject.has("type")) {
                                                                // The type arrives as text and is parsed to an
                                                                // integer; non-numeric text throws, which stops the
                                                                // parsing of the remaining keys at the catch below.
                                                                sen.setType(Integer.valueOf(senObject.getString("type")));
                                                            }
                                                            if (senObject.has("state")) {
                                                                // Only the string "1" sets the sensor enabled; any
                                                                // other value, a JSON number included, clears it.
                                                                if (senObject.get("state").equals("1")) {
                                                                    sen.setStatus(true);
                                                                } else {
                                                                    sen.setStatus(false);
                                                                }
                                                            }
                                                            if (senObject.has("status")) {
                                                                sen.setCurrentValue(senObject.getInt("status"));
                                                            }

                                                            // Alert settings are read for both the min and max
                                                            // thresholds: each flag is on only for the string
                                                            // "1", and the level is kept as text. A missing
                                                            // field throws and ends the parsing.
                                                            if (senObject.has("alerts")) {
                                                                JSONObject alertObject = senObject.getJSONObject("alerts");
                                                                if (alertObject.has("min")) {
                                                                    JSONObject minObject = alertObject.getJSONObject("min");
                                                                    if (minObject.getString("sms").equals("1")) {
                                                                        sen.setAlertMinSms(true);
                                                                    } else {
                                                                        sen.setAlertMinSms(false);
                                                                    }
                                                                    if (minObject.getString("email").equals("1")) {
                                                                        sen.setAlertMinemail(true);
                                                                    } else {
                                                                        sen.setAlertMinemail(false);
                                                                    }
                                                                    if (minObject.getString("notification").equals("1")) {
                                                                        sen.setAlertMinNotification(true);
                                                                    } else {
                                                                        sen.setAlertMinNotification(false);
                                                                    }
                                                                    if (minObject.getString("alarm").equals("1")) {
                                                                        sen.setAlertMinAlarm(true);
                                                                    } else {
                                                                        sen.setAlertMinAlarm(false);
                                                                    }
                                                                    sen.setAlertMinLevel(minObject.getString("level"));
                                                                }

                                                                if (alertObject.has("max")) {
                                                                    JSONObject maxObject = alertObject.getJSONObject("max");
                                                                    if (maxObject.getString("sms").equals("1")) {
                                                                        sen.setAlertMaxSms(true);
                                                                    } else {
                                                                        sen.setAlertMaxSms(false);
                                                                    }
                                                                    if (maxObject.getString("email").equals("1")) {
                                                                        sen.setAlertMaxemail(true);
                                                                    } else {
                                                                        sen.setAlertMaxemail(false);
                                                                    }
                                                                    if (maxObject.getString("notification").equals("1")) {
                                                                        sen.setAlertMaxNotification(true);
                                                                    } else {
                                                                        sen.setAlertMaxNotification(false);
                                                                    }
                                                                    if (maxObject.getString("alarm").equals("1")) {
                                                                        sen.setAlertMaxAlarm(true);
                                                                    } else {
                                                                        sen.setAlertMaxAlarm(false);
                                                                    }
                                                                    sen.setAlertMaxLevel(maxObject.getString("level"));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.d("", "Exception  :::" + e.toString());
                                    }
                                    try {
                                        // The rebuild, the single-item jump and the dialog
                                        // dismissal touch views, so they are posted to the UI
                                        // thread after the sensor values are in.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                initButtonClickListener();
                                                checkIfOnlyOneNode();
                                                progressDialog.dismiss();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Types untyped nodes in two rounds. The first round stores the raw type for each node.
         * The nodes that came back as type 0 are marked programmable, and a second query about
         * their fade capability maps them to a concrete node type.
         */
        private void getNodeType(BusCom busCom, String ipAddress, SceneDetailsActivity activty, List<Node> nodeList) {

            // Addresses are built with the same key*2+1 rule, in list order, so nodeResults[i]
            // belongs to nodeList.get(i).
            int[] nodeResults = busCom.getNodeType(ipAddress, activty, nodeList.stream().mapToInt(pd -> pd.getNodeKey() * 2 + 1).toArray());
            List<Node> normalNodes = new ArrayList<>();
            for (int i = 0; i < nodeResults.length; i++) {
                nodeList.get(i).setNodeType(nodeResults[i]);
                if (nodeList.get(i).getNodeType() == 0) {
                    nodeList.get(i).setTypeProgrammable(true);
                    normalNodes.add(nodeList.get(i));
                }
            }
            if (normalNodes.size() > 0) {
                // programmable nodes are classified further by their fade capability
                nodeResults = busCom.getNodeFade(ipAddress, activty, normalNodes.stream().mapToInt(pd -> pd.getNodeKey() * 2 + 1).toArray());
                for (int i = 0; i < nodeResults.length; i++) {
                    // The fade answer picks the type: 0 gives DALI_SLSW, 1 gives DALI_SLPLUG, 4
                    // gives DALI_SLFANC, and any other value gives DALI_SLDSW.
                    switch (nodeResults[i]) {
                        case 0:
                            normalNodes.get(i).setNodeType(AppConstrants.DALI_SLSW);
                            break;
                        case 1:
                            normalNodes.get(i).setNodeType(AppConstrants.DALI_SLPLUG);
                            break;
                        case 4:
                            normalNodes.get(i).setNodeType(AppConstrants.DALI_SLFANC);
                            break;
                        default:
                            normalNodes.get(i).setNodeType(AppConstrants.DALI_SLDSW);
                    }
                }
            }
        }

        /**
         * Closes the progress dialog if it is still up; the rebuild happens here only when no
         * sensor request is pending, since otherwise the sensor callback does it.
         */
        @Override
        protected void onPostExecute(Object o) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isSenDataReceived) {
                checkIfOnlyOneNode();
                initButtonClickListener();
                // The RGB subtype pass runs here only for tasks created without a progress dialog.
                if (!isShowProgressDialog) {
                    getRgbValueAndSet();
                }
            }
        }
    }

    /**
     * Asks one sensor to identify itself by sending {tag: {"identify": "?"}} to the first device
     * of the group, then rebuilds the list when done.
     */
    public class IdentifySenTask extends AsyncTask {

        private ProgressDialog progressDialog = null;
        private boolean isShowProgressDialog;
        private Sensor sensor;

        public IdentifySenTask(boolean isShowProgressDialog, Sensor sensor) {
            this.isShowProgressDialog = isShowProgressDialog;
            this.sensor = sensor;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is created here but not shown, so the isShowing check in
            // onPostExecute finds it hidden.
            if (isShowProgressDialog) {
                progressDialog = CommonDialogUtils.createProgressDialog(SceneDetailsActivity.this);
            }
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                JSONObject request = new JSONObject();
                JSONObject sensorRequest = new JSONObject();
                sensorRequest.put("identify", "?");
                request.put(sensor.getTag(), sensorRequest);
                // The request always goes to the first device's uuid and address, whichever device
                // the sensor belongs to; the reply callback ignores the result.
                BusCom busCom = new BusCom(SceneDetailsActivity.this, GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getUuid());
                busCom.GetControllerInstanceInfo(request, GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition).get(0).getIpAddress(),
                        new CallBack() {
                            @Override
                            public void onCallback(Object obj, String status) {

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The list is rebuilt after every identify request, whatever the device replied.
            initButtonClickListener();
        }
    }
}

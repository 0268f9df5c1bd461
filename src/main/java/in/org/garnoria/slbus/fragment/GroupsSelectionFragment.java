/*
 * Builds a grid of device groups from per-device discovery details, merges entries that share a
 * group id across devices, and opens the scene screen for the chosen group, behind a four-digit
 * keypad when the group has a password. onCreateView fills the shared static finalGroupData,
 * either from the GROUP_LIST argument (also saving it as JSON through AppSettingsSmartLiving) or
 * from that saved JSON. It then sorts the list by numeric group id and gives it to
 * GroupsSelectionAdapter. Group 15 appears in the host activity's bottom bar instead of the grid,
 * and onStart may warn about firmware or open a sole group directly. A long press on a tile offers
 * a gallery or camera picture, stored Base64 per group, or setting or changing the password
 * through setGroupLockTask. parseData separately turns a device's groupinfo JSON into
 * GroupDataDetails.
 */
package in.org.garnoria.slbus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.garnoria.apps.core.Idm;
import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.GroupDataDetails;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.buscom.model.Sensor;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.Utils;
import in.org.garnoria.slbus.common.functions.CallBackHandlers;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppInfo;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.core.ListDataRefresh;
import in.org.garnoria.slbus.model.ApplicationData;
import in.org.garnoria.slbus.ui.MainActivity;
import in.org.garnoria.slbus.ui.SceneDetailsActivity;
import in.org.garnoria.slbus.ui.SensorDetailsActivity;
import in.org.garnoria.slbus.ui.SettingActivity;
import in.org.garnoria.slbus.ui.SmarLivingApplication;
import in.org.garnoria.slbus.webservice.SetRTCDeviceTimeTask;
import in.org.garnoria.slbus.webservice.checkDeviceRegisterOrNotTask;
import in.org.garnoria.slbus.webservice.setGroupLockTask;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsSelectionFragment extends Fragment implements ListDataRefresh{

    /**
     * Request codes passed to startActivityForResult by the picture dialog; onActivityResult
     * switches on them to pick the decoding path.
     */
    private final int ACTION_REQUEST_GALLERY = 100;
    private final int ACTION_REQUEST_CAMERA = 101;
    /**
     * Public and static, so the list outlives any one fragment instance and is read by the
     * adapter, onStart, getDeviceDetails and the password callbacks. Each inner list holds the
     * GroupData entries that share one group id, usually from different devices, and its first
     * entry supplies the id, address and firmware fields the rest of the code reads.
     */
    public static MutableLiveData<List<ArrayList<GroupData>>> finalGroupData = new MutableLiveData<>();
    private List<GroupData> groupList = null;
    /**
     * Grouping map used only while building from arguments; the key is "G" followed by the entry's
     * group id, so entries with identical ids fall into the same list.
     */
    private Map<String, ArrayList<GroupData>> groupMap;
    /**
     * Flat list of every accepted group entry across all devices, before merging by id.
     */
    private List<GroupData> totalGroupList;
    /**
     * The merged list whose id reduces to "15"; the bottom bar's click handler reads it when
     * tapped, not when it is set up.
     */
    ArrayList<GroupData> doorGroupData;
    private GridView gridView;
    private boolean isForceCall = false;
    /**
     * Key under which onActivityResult stores the chosen tile picture; set by the long-press
     * listener to the first device-name piece plus the group number, the same formula getView uses
     * to look the picture up.
     */
    private String selectedGroupName;
    GroupsSelectionAdapter mAdapter;
    /**
     * Discovery results passed in under "GROUP_LIST"; stays null when the fragment has no
     * arguments, which selects the restore-from-storage path in onCreateView.
     */
    private List<DnssDataDetails> dnssDataDetails;
    /**
     * Static index into finalGroupData of the group last opened, written by the tile and
     * bottom-bar click handlers.
     */
    public static int selectedGroupPosition = 0;
    /**
     * JSON keys read by parseData from a device's groupinfo object.
     */
    private static final String TAG_GROUP_NAME = "gn";
    private static final String TAG_GROUP_KEY = "gk";
    private static final String TAG_GROUP_IRKEYS = "ik";
    private static final String TAG_GROUP_IRMAC = "irmac";
    private static final String TAG_GROUP_PWD = "pw";

    private static final String TAG_SCENES = "ss";
    private static final String TAG_SCENE_NAME = "sn";
    private static final String TAG_SCENE_KEY = "sk";

    private static final String TAG_SENSOR = "is";

    private static final String TAG_NODES = "ns";
    private static final String TAG_NODE_NAME = "nn";
    private static final String TAG_NODE_KEY = "nk";
    private static final String TAG_NODE_TYPE = "nt";
    private static final String TAG_NODE_SUB_TYPE = "nst"; // to identify type for node type 8.

    /**
     * Top-level key holding the group object inside parseData's payload.
     */
    private static final String TAG_GROUPS = "gs";
    private static final String TAG_GROUP_INFO = "groupinfo";

    public GroupsSelectionFragment(){

    }

    /**
     * Plain factory; no arguments are set, so a caller wanting the discovery path must call
     * setArguments with "GROUP_LIST" itself.
     */
    public static GroupsSelectionFragment newInstance() {
        return new GroupsSelectionFragment();
    }

    /**
     * Runs in two modes. With discovery arguments it rebuilds finalGroupData from scratch and
     * saves it. Without them it reuses whatever was restored from storage. Both modes then sort
     * and bind the same list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_selection_fragment, container, false);

        gridView = (GridView) view.findViewById(R.id.gridview);

        Bundle args = this.getArguments();

        // The cast assumes the serialized extra is a List of DnssDataDetails.
        if(args!=null)
        dnssDataDetails = (List<DnssDataDetails>)args.getSerializable("GROUP_LIST");

       //Check Internet is available or not


        SmarLivingApplication application = (SmarLivingApplication)getActivity().getApplication();

        // Any saved JSON is restored first, so the no-argument branch below has groups to show;
        // the argument branch replaces this value shortly after.
        if(AppSettingsSmartLiving.getApplicationData()!=null){

            Gson gson = new Gson();

           ApplicationData applicationData = gson.fromJson(AppSettingsSmartLiving.getApplicationData(),ApplicationData.class);
           finalGroupData.setValue(applicationData.getFinalGroupData());

           // Only for local, non-cloud logins: when the internet check reports no connection, a
           // name-to-IP map of all known devices is handed to SetRTCDeviceTimeTask.
           if(!AppSettingsSmartLiving.isCloudLogin()) {

               SettingActivity.checkInternet(new CallBack() {
                   @Override
                   public void onCallback(Object obj, String string) {
                       boolean isAvailable = (boolean) obj;
                       if (!isAvailable) {
                           // Built from finalGroupData as it is when the callback runs, which may
                           // already be the rebuilt list if the check answers later.
                           Map<String, String> deviceDetails = getDeviceDetails();
                           new SetRTCDeviceTimeTask(getActivity(), deviceDetails).execute();

                       }

                   }
               });
           }
       }



        // Flattens the group lists of every device into totalGroupList, keeping only entries whose
        // id starts with "G".
        if(dnssDataDetails!=null) {
            totalGroupList = new ArrayList<GroupData>();
            for (DnssDataDetails dnss : dnssDataDetails) {

                for (GroupData data : dnss.getGroupList()) {
                    if (data.getGroupId()!=null && data.getGroupId().startsWith("G")) {
                        try {
                            // The parse only tests whether the suffix is numeric. Note that
                            // toUpperCase plus replace removes every "G", not just the first. A
                            // non-numeric suffix of exactly one character, as in "GA", is
                            // rewritten to "G" plus the value getIntOfStringValue returns for that
                            // character. A longer non-numeric suffix is kept unchanged.
                            Integer.parseInt(data.getGroupId().toUpperCase().replace("G", ""));
                        } catch (Exception e) {
                            String group = data.getGroupId().toUpperCase().replace("G", "");
                            if (group.length() == 1) {
                                data.setGroupId("G" + NodeIRControllerDetailsFragment.getIntOfStringValue(group.charAt(0)));
                            }
                        }

                        // Copies the owning device's address, identity and message fields onto
                        // each group entry, so a single entry carries everything later code needs
                        // to reach its device and fill AppSettingsSmartLiving.
                        data.setIpAddress(dnss.getIpAddress());
                        data.setMacAddress(dnss.getRmacid());
                        data.setUuid(dnss.getUuid());
                        data.setGeoTagData(dnss.getGeoTagData());

                        data.setDtype(dnss.getDtype());
                        data.setSitename(dnss.getSitename());
                        data.setMsghead(dnss.getMsghead());
                        data.setMsgtext(dnss.getMsgtext());
                        data.setMsgurl(dnss.getMsgurl());
                        data.setFwVar(dnss.getFwVar());
                        data.setdName(dnss.getDname());

                        totalGroupList.add(data);
                    }
                }

            }


        // Merges entries by id: two devices both reporting "G3" end up in one list under the key
        // "GG3", which becomes one tile.
        groupMap = new HashMap<>();

            for (GroupData data : totalGroupList) {

                List<GroupData> existedGroup = groupMap.get("G"+data.getGroupId());
                if (existedGroup == null) {
                    ArrayList<GroupData> lst = new ArrayList<>();
                    lst.add(data);
                    groupMap.put("G"+data.getGroupId(), lst);

                } else {
                    existedGroup.add(data);
                    groupMap.put("G"+data.getGroupId(), (ArrayList<GroupData>) existedGroup);
                }


            }

            // Starts from an empty list and a hidden bottom bar, so groups from earlier runs never
            // mix with the new discovery results. Requires the host activity's layout to contain
            // bottomView.
            if (finalGroupData == null) finalGroupData = new MutableLiveData<>();

            finalGroupData.setValue(new ArrayList<>());
            getActivity().findViewById(R.id.bottomView).setVisibility(View.GONE);

            for (Map.Entry<String, ArrayList<GroupData>> entry : groupMap.entrySet()) {

                System.out.println("key value ::::::::::  " + entry.getKey());


                String value = entry.getKey();
                // Strips every "G" from the map key; for example "GG15" becomes "15", the value
                // compared below.
                value = value.replace("G", "");

                System.out.println("value  :::::::::::: " + value);

                // Group 15 is wired to the bottom bar, showing its first entry's name. A tap
                // stores that entry's IP, MAC, UUID, name and geo tag, then opens
                // SceneDetailsActivity with the whole merged list as the GROUPS extra. The list is
                // still added to finalGroupData below, but getView hides its tile.
                if (value.equals("15")) {
                    doorGroupData = entry.getValue();
                    getActivity().findViewById(R.id.bottomView).setVisibility(View.VISIBLE);
                    if (doorGroupData.size() > 0)
                        ((TextView)getActivity().findViewById(R.id.groupName)).setText(""+doorGroupData.get(0).getGroupName());
                    getActivity().findViewById(R.id.bottomView).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looked up at tap time, after the sort in onCreateView, so the stored
                            // position matches the order the grid shows.
                            selectedGroupPosition = finalGroupData.getValue().indexOf(doorGroupData);
                            Intent intent = new Intent(AppInfo.getActivity(), SceneDetailsActivity.class);
                            AppSettingsSmartLiving.setDeviceIpAddress(doorGroupData.get(0).getIpAddress());
                            AppSettingsSmartLiving.setMacAddress(doorGroupData.get(0).getMacAddress());
                            AppSettingsSmartLiving.setUuid(doorGroupData.get(0).getUuid());
                            AppSettingsSmartLiving.setDeviceName(doorGroupData.get(0).getdName());
                            AppSettingsSmartLiving.setGeoTagData(doorGroupData.get(0).getGeoTagData());
                            intent.putExtra("GROUPS", (Serializable) doorGroupData);
                            AppInfo.getActivity().startActivity(intent);
                        }
                    });

                }
                // Map iteration order is arbitrary here; the list is ordered later by the
                // comparator.
                finalGroupData.getValue().add(entry.getValue());


                // Saves the list after every addition, so once the loop ends the stored JSON holds
                // all groups in map order; the later in-place sort is not saved.
                ApplicationData aplData = new ApplicationData();
                aplData.setFinalGroupData(finalGroupData.getValue());
                Gson gson = new Gson();
                String data = gson.toJson(aplData);
                AppSettingsSmartLiving.setApplicationData(data);
        }}


        else{

            // Restore path: no discovery arguments, so the bar is rebuilt from the saved lists.
            // This variant stores only IP and MAC before opening the scene screen, and adds
            // CLEAR_TOP.
            getActivity().findViewById(R.id.bottomView).setVisibility(View.GONE);
            for(List<GroupData> group:finalGroupData.getValue()) {
                if (group != null && group.size() > 0) {
                    String value = group.get(0).getGroupId();
                    value = value.replace("G", "");

                    System.out.println("value  :::::::::::: " + value);

                    if (value.equals("15")) {
                        doorGroupData = (ArrayList<GroupData>) group;
                        getActivity().findViewById(R.id.bottomView).setVisibility(View.VISIBLE);
                        if (doorGroupData.size() > 0)
                            ((TextView)getActivity().findViewById(R.id.groupName)).setText(""+doorGroupData.get(0).getGroupName());
                        getActivity().findViewById(R.id.bottomView).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedGroupPosition = finalGroupData.getValue().indexOf(doorGroupData);
                                Intent intent = new Intent(AppInfo.getActivity(), SceneDetailsActivity.class);
                                AppSettingsSmartLiving.setDeviceIpAddress(doorGroupData.get(0).getIpAddress());
                                AppSettingsSmartLiving.setMacAddress(doorGroupData.get(0).getMacAddress());
                                intent.putExtra("GROUPS", (Serializable) doorGroupData);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                AppInfo.getActivity().startActivity(intent);

                            }
                        });

                    }
                }
            }
        }

        // Orders merged lists by the numeric id of their first entry, so "G2" comes before "G10",
        // unlike a text sort. Every first entry's id must become a valid integer once all "G"
        // characters are removed.
        Comparator<ArrayList<GroupData>> comparator = new Comparator<ArrayList<GroupData>>()
        {
            @Override
            public int compare(ArrayList<GroupData> o1, ArrayList<GroupData> o2) {

                int value1 = Integer.parseInt(o1.get(0).getGroupId().toUpperCase().replace("G", ""));
                int value2 = Integer.parseInt(o2.get(0).getGroupId().toUpperCase().replace("G", "") );
                return value1 -value2;
            }
        };

        // Sorts the LiveData's own list in place. No new value is posted, so the adapter and later
        // indexOf calls see the new order through the shared reference.
        Collections.sort(finalGroupData.getValue(),comparator);

        // The adapter keeps this same list reference, so later in-place edits (the password
        // callbacks) appear after notifyDataSetChanged without rebinding.
        mAdapter = new GroupsSelectionAdapter(view.getContext(),finalGroupData.getValue());
        gridView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        String msgText = null;
        String msgHead = null;

        for(List<GroupData> group:finalGroupData.getValue()) {
            if (group != null && group.get(0).getFwVar()!=null ) {

                // A firmware string counts only if it has exactly three dot-separated parts. The
                // first two parts are joined as text before parsing. For example, "6.3.20210105"
                // gives version 63 and date 20210105. That passes 62 <= 63 and 20201231 <
                // 20210105, so the application message is chosen. "5.9.20230101" gives 59 and
                // passes the second test instead.
                String[] fwVar = group.get(0).getFwVar().split("\\.");
                if (fwVar != null && fwVar.length == 3) {
                    int firmwareVersion = Integer.parseInt(fwVar[0] + fwVar[1]);
                    int firmwareDate = Integer.parseInt(fwVar[2]);
                    if ((62 <= firmwareVersion && 20201231 < firmwareDate)) {
                        msgText = "Please update your application.";
                        msgHead = "Application Update";
                    }
                    if ((60 >= firmwareVersion && 20241212 > firmwareDate)) {
                        msgText = "Please update your device firmware.";
                        msgHead = "Firmware Update";
                    }
                    // Shows at most one dialog, for the first matching group; the OK callback does
                    // nothing.
                    if(msgText!=null) {
                        DialogUtils.showAlertDialog(AppInfo.getActivity(), msgHead, msgText, "OK", R.drawable.update_icon, new DialogActionCallBack() {
                            @Override
                            public void onDialogActionCallBack(Object obj, String title) {

                            }
                        });
                        break;
                    }
                }
            }
        }




        // With exactly one group and no update message, the grid is skipped. The first entry's IP
        // and UUID are stored, the scene screen opens with that list as GROUPS, and the host
        // activity is finished.
        if(finalGroupData!=null && finalGroupData.getValue().size()==1 && msgText==null){
            Intent intent = new Intent(AppInfo.getActivity(), SceneDetailsActivity.class);
            AppSettingsSmartLiving.setDeviceIpAddress(finalGroupData.getValue().get(0).get(0).getIpAddress());
            AppSettingsSmartLiving.setUuid(finalGroupData.getValue().get(0).get(0).getUuid());
            intent.putExtra("GROUPS", (Serializable) finalGroupData.getValue().get(0));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppInfo.getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * The argument must be a JSONObject. When it has a "data" field, that field's text, unless it
     * is literally "null", is parsed and used as the payload. Otherwise the outer object is read
     * directly. On a "Request Timeout" message, a timeout alert replaces any BusCom.dialog already
     * showing, on the UI thread.
     */
    public static GroupDataDetails parseData(Object object) {
        GroupDataDetails groupDetailsObj = new GroupDataDetails();
        JSONObject jsonObject = (JSONObject) object;
        try {

            if (jsonObject.has("data")) {
                String data = jsonObject.getString("data");
                if (data != null && !"null".equals(data)) {
                    jsonObject = new JSONObject(data);
                } else {
                    if (jsonObject.has("msg") && "Request Timeout".equals(jsonObject.getString("msg"))) {
                        Idm.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(BusCom.dialog!=null && BusCom.dialog.isShowing()){
                                    BusCom.dialog.dismiss();
                                }
                                BusCom.dialog = DialogUtils.showAlertDialog(Idm.getActivity(), "Connection Timeout", "Unable to connect to device, Please try again", "OK", in.org.garnoria.buscom.R.drawable.ic_error, null);
                                BusCom.dialog.show();

                            }
                        });

                    }
                }
            }

            // groupinfo, its "gn" name and its integer "gk" key are required; scenes, sensors,
            // nodes, password and IR MAC are read only when present. setResultSet(true) is reached
            // only after the name is read, so an earlier JSONException leaves that flag untouched
            // by this method.
            JSONObject groupInfoJsonObject = jsonObject.getJSONObject(TAG_GROUP_INFO);
            groupDetailsObj.setGroupName(groupInfoJsonObject.getString(TAG_GROUP_NAME)); // group name
            groupDetailsObj.setResultSet(true);
            if (groupInfoJsonObject.has(TAG_GROUP_PWD)) {
                groupDetailsObj.setGroupPwd(groupInfoJsonObject.getString(TAG_GROUP_PWD));
            }
            groupDetailsObj.setGroupKeyValue(groupInfoJsonObject.getInt(TAG_GROUP_KEY));
            if (groupInfoJsonObject.has(TAG_SCENES)) {
                // Each scene element must carry both "sn" and "sk"; a missing one throws and ends
                // parsing at the catch below.
                JSONArray scenesJsonArray = groupInfoJsonObject.getJSONArray(TAG_SCENES);
                ArrayList<Scenes> mScensList = new ArrayList<Scenes>();
                for (int i = 0; i < scenesJsonArray.length(); i++) {
                    Scenes scenesObj = new Scenes();
                    JSONObject jobj = scenesJsonArray.getJSONObject(i);
                    scenesObj.setScenesName(jobj.getString(TAG_SCENE_NAME));
                    scenesObj.setScenesKeyValue(jobj.getInt(TAG_SCENE_KEY));
                    mScensList.add(scenesObj);
                }
                groupDetailsObj.setScenesList(mScensList);
            }

            if (groupInfoJsonObject.has(TAG_SENSOR)) {
                List<Sensor> sensorList = new ArrayList<>();
                JSONArray sensorJsonArray = groupInfoJsonObject.getJSONArray(TAG_SENSOR);
                for (int i = 0; i < sensorJsonArray.length(); i++) {
                    Sensor sensor = new Sensor();
                    JSONObject jobj = sensorJsonArray.getJSONObject(i);
                    // Each sensor element is an object with a single key; that key is the tag and
                    // its value is the name. The tag must have at least four characters. Its
                    // characters at index 1 and 3 are mapped through CharToInt, so a 'c' in
                    // position 1 gives control key 2.
                    String tag = jobj.keys().next();
                    sensor.setTag(tag);
                    sensor.setControl_key(CharToInt(tag.charAt(1))); // 1 for control_key
                    sensor.setInstance_index(CharToInt(tag.charAt(3)));// 3 for instance index
                    sensor.setName(jobj.getString(tag));
                    sensorList.add(sensor);
                }
                groupDetailsObj.setSenList(sensorList);
            }

            ArrayList<Node> nodeList = new ArrayList<Node>();
            if (groupInfoJsonObject.has(TAG_NODES)) {
                JSONArray nodesJsonArray = groupInfoJsonObject.getJSONArray(TAG_NODES);

                for (int j = 0; j < nodesJsonArray.length(); j++) {
                    Node nodeObj = new Node();
                    JSONObject nodeJsonObject = nodesJsonArray.getJSONObject(j);
                    nodeObj.setNodeName(nodeJsonObject.getString(TAG_NODE_NAME));
                    nodeObj.setNodeKey(nodeJsonObject.getInt(TAG_NODE_KEY));
                    if (nodeJsonObject.has(TAG_NODE_TYPE)) {
                        // For the multi-function type, nothing is set immediately. When
                        // Utils.isNewFirmware accepts the stored firmware, BusCom queries the
                        // device, and the callback fills in the type later, or -1 if
                        // CallBackHandlers rejects the reply. The node is added to the list before
                        // that answer arrives. With older firmware the type is left unset by this
                        // method.
                        int type = nodeJsonObject.getInt(TAG_NODE_TYPE);

                        // 255: actual type is queried from the multi-function device
                        if (type == AppConstrants.MULTI_FUNC_DEVICE) {
                            if (Utils.isNewFirmware(AppSettingsSmartLiving.getFwVar())) {
                                BusCom busCom = new BusCom(Idm.getActivity(), AppSettingsSmartLiving.getUuid());
                                busCom.getDeviceTypeFromMultiFuncDevice(nodeObj, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                                    @Override
                                    public void onCallback(Object obj, String status) {
                                        ArrayList gwElms = (ArrayList) obj;
                                        boolean flag = CallBackHandlers.populateDeviceTypeFromMultiFuncDeviceResponse(nodeObj, gwElms);
                                        if (!flag) {
                                            nodeObj.setNodeType(-1);
                                        }
                                    }
                                });
                            }
                        } else {
                            nodeObj.setNodeType(type);
                            // Optional sub-type for other types: "tc" selects WCT, "rgb" selects
                            // RGB, and any other value leaves the sub-type unset.
                            if (nodeJsonObject.has(TAG_NODE_SUB_TYPE)) {
                                if ("tc".equals(nodeJsonObject.getString(TAG_NODE_SUB_TYPE))) {
                                    nodeObj.setNodeType8Type(Node.NodeType8Type.WCT);
                                }
                                if ("rgb".equals(nodeJsonObject.getString(TAG_NODE_SUB_TYPE))) {
                                    nodeObj.setNodeType8Type(Node.NodeType8Type.RGB);
                                }
                            }

                        }
                    } else {

                        // A node without "nt" is marked with type -1.
                        nodeObj.setNodeType(-1);
                    }
                    nodeList.add(nodeObj);
                }
                groupDetailsObj.setNodeList(nodeList);
            }
            // An IR MAC adds a fixed extra node named "IR REMOTE" with key 64, type DALI_SLIRC and
            // state ON. The node list is attached even when groupinfo had no "ns" array.
            if (groupInfoJsonObject.has(TAG_GROUP_IRMAC)) {
                Node nodeObj = new Node();
                nodeObj.setNodeName("IR REMOTE");
                nodeObj.setNodeKey(64);
                nodeObj.setNodeType(AppConstrants.DALI_SLIRC);
                nodeObj.setNodeState("ON");
                nodeList.add(nodeObj);
                groupDetailsObj.setGroupIrMac(groupInfoJsonObject.getString(TAG_GROUP_IRMAC));
                groupDetailsObj.setNodeList(nodeList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return groupDetailsObj;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Portrait and any unrecognised orientation get two columns, landscape gets three. This
        // runs only when the host handles configuration changes without being recreated.
        switch (newConfig.orientation){
                case Configuration.ORIENTATION_PORTRAIT:
                default: this. gridView.setNumColumns(2);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:this. gridView.setNumColumns(3);
                    break;
        }

        super.onConfigurationChanged(newConfig);
    }
    /**
     * Returns null for a null Uri. Otherwise it returns the DATA column of the first row when the
     * query yields a cursor, and the Uri's own path when it yields none.
     */
    public String getPath(Uri uri) {
        if( uri == null ) {
            return null;
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from the picture dialog. On RESULT_OK the picture is scaled to 130 by
        // 100 dp, converted to pixels for this screen, then saved Base64 under selectedGroupName.
        // The grid is rebound whatever the result.
        Bitmap bitmap = null;
        Bitmap newBitmap;
        if(resultCode == getActivity().RESULT_OK){
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getActivity().getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
            switch(requestCode) {
                case ACTION_REQUEST_GALLERY:
                    Uri selectedImage = data.getData();
                    ParcelFileDescriptor parcelFileDescriptor;
                    try {
                        // Gallery: decoded from a read-only file descriptor from the content
                        // resolver; an open or close failure is printed and leaves bitmap null, so
                        // nothing is stored.
                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImage, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                  newBitmap = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap,width,height,true);
                    break;
                case ACTION_REQUEST_CAMERA:
                    // Camera: the image comes from the result's "data" extra, which
                    // ACTION_IMAGE_CAPTURE supplies as a small bitmap when no output Uri was
                    // given.
                    bitmap = (Bitmap) data.getExtras().get("data");
                    newBitmap = Bitmap.createScaledBitmap(bitmap,width,height,true);
                    break;
                default:
                    newBitmap = null;
            }
            if (null != bitmap) {
                String encodeImage = encodeTobase64(newBitmap);
                AppSettingsSmartLiving.setGroupImage(selectedGroupName,encodeImage);
                System.out.println("image data ::"+encodeImage);
            }
        }

        // A fresh adapter over the same shared list forces every tile to reload its stored
        // picture.
        gridView.setAdapter(new GroupsSelectionAdapter(getActivity(),finalGroupData.getValue()));


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Grid adapter over the merged group lists. Each position is one inner list, and its tile
     * shows a name, a stored picture or default icon, and a lock mark.
     */
    class GroupsSelectionAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        public List<ArrayList<GroupData>> items = new ArrayList<ArrayList<GroupData>>();

        public GroupsSelectionAdapter(Context mContext, List<ArrayList<GroupData>> items) {
            inflater = LayoutInflater.from(mContext);
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list yields an empty grid.
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (items != null) {
                return items.get(position);
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * Holds the tile's views in the row's tag, so a recycled row skips findViewById.
         */
        public class ViewHolder {
            public TextView groupName;
            public ImageView groupIcon;
            public ImageView lockIcon;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_selection_single_view, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.groupName = (TextView) convertView.findViewById(R.id.airportName);
                viewHolder.groupIcon = (ImageView) convertView.findViewById(R.id.airportIcon);
                viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.lockIcon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Name rule: start with the first entry's name, then switch to any later name that
            // differs ignoring case and is longer than two characters, so the last such name wins.
            // For example "Hall", "hall", "Kitchen" gives "Kitchen". The password comes from the
            // first entry that has group details. If that password is null, pass stays null and no
            // lock is shown.
            String name = "";
            String pass = "";
            for (GroupData data : items.get(position)) {

                if (name.length() == 0)
                    name = data.getGroupName();

                if (!name.equalsIgnoreCase(data.getGroupName()) && data.getGroupName().length() > 2)
                    name = data.getGroupName();

                if (pass!=null && pass.length() == 0 && data.getGroup()!=null)
                    pass = data.getGroup().getGroupPwd();

            }


            viewHolder.groupName.setText(name);

            String type = items.get(position).get(0).getGroupId();

            type = type.replace("G","");

            // Picture key is the first piece of the stored device name, split on "!!##", followed
            // by the group number; the long-press listener builds selectedGroupName the same way,
            // so saved and looked-up keys match.
            String groupName [] = AppSettingsSmartLiving.getDname().split("!!##");

            if(AppSettingsSmartLiving.getGroupImage(groupName[0]+type)!=null) {
                Bitmap b = decodeBase64(AppSettingsSmartLiving.getGroupImage(groupName[0]+type));
               viewHolder.groupIcon.setImageBitmap(b);
            }else {

              viewHolder.groupIcon.setImageResource(R.drawable.default_camera);
            }

            if (pass != null && pass.length() > 0) {
                viewHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lockIcon.setVisibility(View.GONE);
            }

            // Listeners are reattached on every bind because a recycled row may previously have
            // shown another group.
            convertView.setOnClickListener(new OnItemClickListener(position, items.get(position), pass));

            convertView.setOnLongClickListener(new OnItemLongClickListener(position, items.get(position)));
            // Every tile gets a fixed height of 190 dp converted to pixels, whatever the layout
            // specifies.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getActivity().getResources().getDisplayMetrics());
            convertView.setLayoutParams(layoutParams);

            // Group 15's tile is set to GONE because it is reached through the bottom bar.
            // Visibility is reset for other ids because rows are recycled.
            if(type.equals("15")){
                convertView.setVisibility(View.GONE);
            }else {
                convertView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Captures the position, merged list and password resolved in getView, so a tap uses
         * exactly what the tile showed.
         */
        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;
            private String pass;
            private List<GroupData> groups;

            OnItemClickListener(int position, List<GroupData> groups, String pass) {
                mPosition = position;
                this.groups = groups;
                this.pass = pass;
            }

            @Override
            public void onClick(View v) {
                // Position is recorded even when the group turns out to be invalid below.
                selectedGroupPosition = mPosition;
                if(groups.get(0).getGroupId()==null){
                    Toast.makeText(GroupsSelectionFragment.this.getActivity(),"Invalid group data found",Toast.LENGTH_SHORT).show();
                    return;
                }
                    // A group with a password stores its device fields and shows the Open_Door
                    // keypad, which opens the scene screen only after a correct entry. Without a
                    // password the scene screen opens directly, with CLEAR_TOP and no GROUPS
                    // extra.
                    if(pass!=null && pass.length()>0){

                        AppSettingsSmartLiving.setDeviceIpAddress(groups.get(0).getIpAddress());
                        AppSettingsSmartLiving.setMacAddress(groups.get(0).getMacAddress());
                        AppSettingsSmartLiving.setUuid(groups.get(0).getUuid());
                        AppSettingsSmartLiving.setGeoTagData(groups.get(0).getGeoTagData());
                        AppSettingsSmartLiving.setDeviceName(groups.get(0).getdName());
                        Dialog dialog = GroupsSelectionFragment.Open_Door(getActivity(),pass,groups);
                        dialog.show();
                    }else{

                        Intent intent = new Intent(AppInfo.getActivity(), SceneDetailsActivity.class);
                        AppSettingsSmartLiving.setDeviceIpAddress(groups.get(0).getIpAddress());
                        AppSettingsSmartLiving.setUuid(groups.get(0).getUuid());
                        AppSettingsSmartLiving.setGeoTagData(groups.get(0).getGeoTagData());
                        AppSettingsSmartLiving.setDeviceName(groups.get(0).getdName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AppInfo.getActivity().startActivity(intent);

                }
            }
        }

        /**
         * A long press offers a picture change and password setup for the pressed group.
         */
        private class OnItemLongClickListener implements View.OnLongClickListener {
            private int mPosition;
            private List<GroupData> groups;

            OnItemLongClickListener(int position, List<GroupData> groups) {
                mPosition = position;
                this.groups = groups;
            }

            @Override
            public boolean onLongClick(View view) {
                // Uses the first non-empty password among all merged entries, unlike getView,
                // which stops at the first entry with details. An empty result makes the dialog
                // offer "set" instead of "change".
                String type,pass="";
                type = groups.get(0).getGroupId();
                type = type.replace("G","");
                String groupName [] = AppSettingsSmartLiving.getDname().split("!!##");
                for(GroupData group:groups){
                    if(group.getGroup()!=null && group.getGroup().getGroupPwd()!=null && group.getGroup().getGroupPwd().length()>0){
                        pass=group.getGroup().getGroupPwd();
                        break;
                    }
                }

                selectedGroupName = groupName[0]+type;
                showProfilePicSelecterDialog(pass,groups.get(0));
                // Returning true consumes the press, so the ordinary click listener does not also
                // fire.
                return true;
            }
        }
    }



    /**
     * Static so any FragmentActivity can show the keypad. It returns an unshown dialog. On a
     * correct four-digit code it opens SceneDetailsActivity with the given groups. On a wrong code
     * it closes, and finishes the activity unless that activity is MainActivity.
     */
    public static Dialog Open_Door(FragmentActivity activity,String pass, List<GroupData> groups) {

        Dialog dialog = new Dialog(activity);      // Declaring Dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);   // Removing Title

        dialog.setContentView(R.layout.door_lock_dialog);

        /**
         * Setting Cancelable Property to false, so dialog cant be cancelled with the back key
         */
        dialog.setCancelable(false);

        /**
         * Getting Screen width and height
         */
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        final EditText passwordEditText = (EditText) dialog.findViewById(R.id.doorPassEd);
        final TextView textView = (TextView)dialog.findViewById(R.id.doorTitleTv);
        textView.setText("Please Enter Password");

        // Sized in raw pixels: screen width minus 200 and height minus 100.
        dialog.getWindow().setLayout(width - 200, height - 100);
        dialog.findViewById(R.id.forgotPassword).setVisibility(View.VISIBLE);
        // Mutable holder used as a flag, since captured locals must stay effectively final; a
        // failed attempt writes to it, and the cancel listener then finishes the current activity.
        StringBuffer isValidCancel = new StringBuffer();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               if(MainActivity.class.getName().equals(AppInfo.getActivity().getClass().getName())|| isValidCancel.toString().length()!=0)
                AppInfo.getActivity().finish();
            }
        });

        dialog.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recovery runs only with a connection. After confirmation, the UUIDs of all
                // merged entries, the first entry's saved password and its group name are passed
                // to checkDeviceRegisterOrNotTask. The keypad is dismissed when the task calls
                // back. Without a connection only an alert appears.
                SettingActivity.isConnectingToInternet(activity, new CallBack() {
                    @Override
                    public void onCallback(Object obj, String string) {
                        final boolean isNet = (boolean) obj;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(isNet){
                                    SensorDetailsActivity.dialogAreYouSure(activity, "Forgot Password", "Are you sure, want to recover password?", new CallBack() {
                                        @Override
                                        public void onCallback(Object obj, String string) {
                                            List<String> devices = new ArrayList<>();
                                            for(GroupData g:groups){
                                                devices.add(g.getUuid());
                                            }

                                            new checkDeviceRegisterOrNotTask(new CallBack() {
                                                @Override
                                                public void onCallback(Object obj, String string) {
                                                    dialog.dismiss();
                                                }
                                            }, true, activity, devices, groups.get(0).getGroup().getGroupPwd(),true,groups.get(0).getGroupName()).execute();




                                        }
                                    }).show();
                                }else{
                                    DialogUtils.showAlertDialog(activity, "Forgot Password", "Please check your network has internet connection.", "OK", R.drawable.network_not_available, new DialogActionCallBack() {
                                        @Override
                                        public void onDialogActionCallBack(Object obj, String title) {

                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });

        /**
         * handling ONE button and setText
         */
        dialog.findViewById(R.id.one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each digit key appends its digit to the text already in the field.
                passwordEditText.setText(passwordEditText.getText().toString() + "1");
            }
        });

        /**
         * handling TWO button and setText
         */
        dialog.findViewById(R.id.two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "2");
            }
        });

        /**
         * handling THREE button and setText
         */
        dialog.findViewById(R.id.three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "3");
            }
        });

        /**
         * handling FOUR button and setText
         */
        dialog.findViewById(R.id.four).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "4");
            }
        });

        /**
         * handling dialog_five button and setText
         */
        dialog.findViewById(R.id.five).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "5");
            }
        });

        /**
         * handling SIX button and setText
         */
        dialog.findViewById(R.id.six).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "6");
            }
        });

        /**
         * handling SEVEN button and setText
         */
        dialog.findViewById(R.id.seven).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "7");
            }
        });

        /**
         * handling EIGHT button and setText
         */
        dialog.findViewById(R.id.eight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "8");
            }
        });

        /**
         * handling NINE button and setText
         */
        dialog.findViewById(R.id.nine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "9");
            }
        });

        /**
         * handling ZERO button and setText
         */
        dialog.findViewById(R.id.zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "0");
            }
        });

        /**
         * handling back button and remove char to editext
         */
        dialog.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last character; an empty field is left as is.
                String str = passwordEditText.getText().toString();
                if (str.length() > 0) {
                    passwordEditText.setText(str.substring(0, str.length() - 1));
                }
            }
        });

        /**
         * handling cancel button and close dialog
         */
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the keypad on the scene screen also finishes it, so that screen is not
                // left open without the password.
                dialog.dismiss();
                if (activity.getClass().getName().equals(SceneDetailsActivity.class.getName())) {
                    activity.finish();
                }

            }
        });

        /**
         * handling ok button and check password
         */
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwdInput = passwordEditText.getText().toString();

                // Entry is accepted only when it is exactly four characters and equal to pass;
                // with pass "1234", "1234" passes while "12345" fails. On success the field stops
                // taking input and shows the result. After 800 ms the dialog closes and the scene
                // screen opens with GROUPS and IS_GROUP_PASS_DISPLAYED set.
                if (pwdInput.length() == 4 && pass.equals(pwdInput)) {
                        passwordEditText.setTextColor(Color.CYAN);
                        // Sets the length limit to 25 so the status text can be written into the
                        // password field.
                        passwordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                        passwordEditText.setInputType(InputType.TYPE_NULL);
                        passwordEditText.setText("Access Granted");
                        passwordEditText.setBackgroundResource(R.drawable.password_field_ok);

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dialog.dismiss();
                                if (groups != null) {
                                    Intent intent = new Intent(AppInfo.getActivity(), SceneDetailsActivity.class);
                                    AppSettingsSmartLiving.setDeviceIpAddress(groups.get(0).getIpAddress());
                                    AppSettingsSmartLiving.setMacAddress(groups.get(0).getMacAddress());
                                    AppSettingsSmartLiving.setUuid(groups.get(0).getUuid());
                                    intent.putExtra("GROUPS", (Serializable) groups);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("IS_GROUP_PASS_DISPLAYED",true);
                                    AppInfo.getActivity().startActivity(intent);

                                }
                            }
                        }, 800);
                } else {
                        // Failure shows a red message. After 800 ms the flag is set and the dialog
                        // dismissed, and the host activity is finished unless it is MainActivity.
                        passwordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                        passwordEditText.setText("Access Denied");
                        passwordEditText.setTextColor(Color.RED);
                        passwordEditText.setInputType(InputType.TYPE_NULL);
                        passwordEditText.setBackgroundResource(R.drawable.password_field_error);

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (groups != null){
                                    isValidCancel.append("Valid");
                                    dialog.dismiss();
                                }

                              if(!activity.getClass().getName().equals(MainActivity.class.getName()))
                                activity.finish();

                            }
                        }, 800);
                }
            }
        });

        return dialog;
    }


    /**
     * Long-press menu. The password button's label depends on whether pwd is empty. Gallery and
     * camera go through this fragment's startActivityForResult, so results return to
     * onActivityResult with the matching request code. The password button routes to
     * setGroupLockPass or changeLockPass.
     */
    private void showProfilePicSelecterDialog(String pwd, GroupData gpData) {
        Dialog dialog = new Dialog(getActivity());      // Declaring Dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.profile_pic_selecter);

        if(pwd.length()==0){
            TextView  tv = (TextView)dialog.findViewById(R.id.changePwdOrSetPwdTv);
            tv.setText(AppInfo.getActivity().getResources().getString(R.string.set_pwd));
        }else{
            TextView  tv = (TextView)dialog.findViewById(R.id.changePwdOrSetPwdTv);
            tv.setText(AppInfo.getActivity().getResources().getString(R.string.change_pwd));
        }

        dialog.findViewById(R.id.galleryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(photoPickerIntent, ACTION_REQUEST_GALLERY);
            }
        });

        dialog.findViewById(R.id.cameraBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, ACTION_REQUEST_CAMERA);
            }
        });

        dialog.findViewById(R.id.changePwdOrSetPwdBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dialog.dismiss();
                if(pwd.length()==0){
                    setGroupLockPass(gpData.getIpAddress(),gpData.getGroupId(),gpData.getUuid());
                }else{
                    changeLockPass(pwd,gpData.getIpAddress(),gpData.getGroupId(),gpData.getUuid());
                }

            }
        });
        dialog.show();


    }

    /**
     * Three-screen password change on one keypad dialog. The length of step counts the screens: 0
     * collects the old code, 1 the new one, 2 the confirmation. The StringBuilders serve as
     * mutable holders that the captured listeners can change.
     */
    private void changeLockPass(final String lockPass,final String ipAddress,final String groupId,final String uuid) {

        final  StringBuilder step = new StringBuilder();
        final  StringBuilder newPass = new StringBuilder();
        final  StringBuilder oldPass = new StringBuilder();

        final Dialog dialog = new Dialog(getActivity());      // Declaring Dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);   // Removing Title
        dialog.setContentView(R.layout.door_lock_dialog);

        /**
         * Getting Screen width and height
         */
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;


        final EditText passwordEditText = (EditText) dialog.findViewById(R.id.doorPassEd);
        final TextView textView = (TextView)dialog.findViewById(R.id.doorTitleTv);
        textView.setText("Enter Old Password");

        // Same raw-pixel sizing as Open_Door: screen width minus 200 and height minus 100.
        dialog.getWindow().setLayout(width-200, height-100);

        /**
         * handling ONE button and setText
         */
        dialog.findViewById(R.id.one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "1");
            }
        });

        /**
         * handling TWO button and setText
         */
        dialog.findViewById(R.id.two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "2");
            }
        });

        /**
         * handling THREE button and setText
         */
        dialog.findViewById(R.id.three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "3");
            }
        });

        /**
         * handling FOUR button and setText
         */
        dialog.findViewById(R.id.four).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "4");
            }
        });

        /**
         * handling dialog_five button and setText
         */
        dialog.findViewById(R.id.five).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "5");
            }
        });

        /**
         * handling SIX button and setText
         */
        dialog.findViewById(R.id.six).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "6");
            }
        });

        /**
         * handling SEVEN button and setText
         */
        dialog.findViewById(R.id.seven).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "7");
            }
        });

        /**
         * handling EIGHT button and setText
         */
        dialog.findViewById(R.id.eight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "8");
            }
        });

        /**
         * handling NINE button and setText
         */
        dialog.findViewById(R.id.nine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "9");
            }
        });

        /**
         * handling ZERO button and setText
         */
        dialog.findViewById(R.id.zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "0");
            }
        });

        /**
         * handling back button and remove char to editext
         */
        dialog.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = passwordEditText.getText().toString();
                if (str.length() > 0) {
                    passwordEditText.setText(str.substring(0, str.length() - 1));
                }
            }
        });

        /**
         * handling cancel button and close dialog
         */
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        /**
         * handling ok button and check password
         */
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwdInput = passwordEditText.getText().toString();

                // The old code is accepted at any length and checked against lockPass only on the
                // last screen, after all three entries. A new code not four characters long leaves
                // the dialog on screen 1.
                if(step.length()==0){//Old Password
                    oldPass.append(pwdInput);
                    passwordEditText.setText("");
                    textView.setText("Enter New Password");
                    step.append("*");
                }
                else if (step.length()==1 && pwdInput.length()==4){
                     newPass.append(pwdInput);
                    passwordEditText.setText("");
                    textView.setText("Confirm New Password");
                    step.append("*");

                }
                else if(step.length()==2){
                    // Wrong old code: red message, then the dialog closes after 800 ms and nothing
                    // is sent.
                    if(!oldPass.toString().equals(lockPass)){

                        textView.setTextColor(Color.RED);
                        textView.setText("Wrong Old Password");
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                              dialog.dismiss();

                            }
                        }, 800);

                    }else{
                        // The confirmation must equal the new code. For example old "1111"
                        // matching lockPass, new "2222", confirmation "2222" sends "2222" for the
                        // group number taken from groupId with every "G" removed, so "G7" gives 7.
                        if(newPass.toString().equals(pwdInput)){
                            String groupNumber = groupId.replace("G","");
                            setGroupLockTask setGroupLockTask = new setGroupLockTask(new CallBack() {
                                @Override
                                public void onCallback(Object obj, String string) {

                                    JSONObject jsonObject = (JSONObject)obj;

                                    textView.setTextColor(Color.GREEN);
                                    textView.setText("Password Changed");

                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {

                                            // After the device task calls back, each merged list
                                            // whose first id equals groupId gets a new
                                            // GroupDataDetails holding only the new password. The
                                            // shared adapter is refreshed so the lock mark
                                            // updates.
                                            for(ArrayList<GroupData> group:finalGroupData.getValue()){
                                                if(group.size()>0 && group.get(0).getGroupId()!=null && group.get(0).getGroupId().equals(groupId)){
                                                    GroupDataDetails gpDatDt = new GroupDataDetails();
                                                    gpDatDt.setGroupPwd(pwdInput);
                                                    group.get(0).setGroup(gpDatDt);
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            }

                                        dialog.dismiss();
                                        }
                                    }, 800);

                                }
                            },true,getActivity(),ipAddress,Integer.parseInt(groupNumber),uuid,newPass.toString());
                            setGroupLockTask.execute();

                        }else{
                            textView.setTextColor(Color.RED);
                            textView.setText("New and confirm password missmatch");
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
        });
dialog.show();
    }


    /**
     * Two-screen version for a group without a password: a new code and its confirmation, each
     * required to be exactly four characters; otherwise OK does nothing.
     */
    private void setGroupLockPass(final String ipAddress,final String groupId,final String uuid) {

        final  StringBuilder step = new StringBuilder();
        final  StringBuilder newPass = new StringBuilder();

        final Dialog dialog = new Dialog(getActivity());      // Declaring Dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);   // Removing Title
        dialog.setContentView(R.layout.door_lock_dialog);

        /**
         * Getting Screen width and height
         */
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;


        final EditText passwordEditText = (EditText) dialog.findViewById(R.id.doorPassEd);
        final TextView textView = (TextView)dialog.findViewById(R.id.doorTitleTv);
        textView.setText("Enter New Password");

        // Same raw-pixel sizing as the other keypads.
        dialog.getWindow().setLayout(width-200, height-100);

        /**
         * handling ONE button and setText
         */
        dialog.findViewById(R.id.one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "1");
            }
        });

        /**
         * handling TWO button and setText
         */
        dialog.findViewById(R.id.two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "2");
            }
        });

        /**
         * handling THREE button and setText
         */
        dialog.findViewById(R.id.three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "3");
            }
        });

        /**
         * handling FOUR button and setText
         */
        dialog.findViewById(R.id.four).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "4");
            }
        });

        /**
         * handling dialog_five button and setText
         */
        dialog.findViewById(R.id.five).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "5");
            }
        });

        /**
         * handling SIX button and setText
         */
        dialog.findViewById(R.id.six).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "6");
            }
        });

        /**
         * handling SEVEN button and setText
         */
        dialog.findViewById(R.id.seven).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "7");
            }
        });

        /**
         * handling EIGHT button and setText
         */
        dialog.findViewById(R.id.eight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "8");
            }
        });

        /**
         * handling NINE button and setText
         */
        dialog.findViewById(R.id.nine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "9");
            }
        });

        /**
         * handling ZERO button and setText
         */
        dialog.findViewById(R.id.zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText(passwordEditText.getText().toString() + "0");
            }
        });

        /**
         * handling back button and remove char to editext
         */
        dialog.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = passwordEditText.getText().toString();
                if (str.length() > 0) {
                    passwordEditText.setText(str.substring(0, str.length() - 1));
                }
            }
        });

        /**
         * handling cancel button and close dialog
         */
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        /**
         * handling ok button and check password
         */
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passValue = passwordEditText.getText().toString();

                // A shorter or longer entry is ignored on both screens, leaving the typed text in
                // place.
                if(passValue.length()==4) {
                    if (step.length() == 0) {//New Password
                        newPass.append(passValue);
                        passwordEditText.setText("");
                        textView.setText("Confirm New Password");
                        step.append("*");
                    } else if (step.length() == 1) {
                        // A matching confirmation sends the new code through setGroupLockTask for
                        // the numeric group; a mismatch shows a red message and closes after 800
                        // ms.
                        if (newPass.toString().equals(passValue)) {
                            String groupNumber = groupId.replace("G", "");
                            setGroupLockTask setGroupLockTask = new setGroupLockTask(new CallBack() {
                                @Override
                                public void onCallback(Object obj, String string) {

                                    JSONObject jsonObject = (JSONObject) obj;

                                    textView.setTextColor(Color.GREEN);
                                    textView.setText("Set Password");

                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {

                                            // Same in-memory update as in changeLockPass, so the
                                            // tile shows a lock and a later long press offers
                                            // "change".
                                            for (ArrayList<GroupData> group : finalGroupData.getValue()) {
                                                if (group.size() > 0 && group.get(0).getGroupId() != null && group.get(0).getGroupId().equals(groupId)) {
                                                    GroupDataDetails gpDatDt = new GroupDataDetails();
                                                    gpDatDt.setGroupPwd(passValue);
                                                    group.get(0).setGroup(gpDatDt);
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            }

                                            dialog.dismiss();
                                        }
                                    }, 800);

                                }
                            }, true, getActivity(), ipAddress, Integer.parseInt(groupNumber), uuid, newPass.toString());
                            setGroupLockTask.execute();

                        } else {
                            textView.setTextColor(Color.RED);
                            textView.setText("New and confirm password missmatch");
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
    });


        dialog.show();
    }

    /**
     * Returns the character's index in a fixed 64-character alphabet: lowercase letters 0 to 25,
     * digits 26 to 35, '=' 36, '-' 37, uppercase letters 38 to 63. For example 'c' gives 2 and '5'
     * gives 31. A character not in the alphabet gives -1.
     */
    public static int CharToInt(char code){

        String scripts = "abcdefghijklmnopqrstuvwxyz0123456789=-ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        return scripts.indexOf(code);

    }


    @Override
    public void onResume() {

        // Refreshes tiles for changes made to the shared list while another screen was in front.
        if(mAdapter!=null)
        mAdapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    public void onDataRefresh() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
    /**
     * Maps each device name to its IP across all merged lists; entries with the same name collapse
     * to one, and the last one seen sets the address.
     */
    private Map<String, String> getDeviceDetails() {
        Map<String, String> deviceDetails = new HashMap<>();
        for (ArrayList<GroupData> group : finalGroupData.getValue()){
            for(GroupData groupData : group){
                deviceDetails.put(groupData.getdName(), groupData.getIpAddress());
            }
        }
        return deviceDetails;
    }


    /**
     * JPEG at quality 70, Base64 with Android's DEFAULT flags, which insert line breaks;
     * decodeBase64 uses the same flags, so the stored text reads back unchanged.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] b = baos.toByteArray();

        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * BitmapFactory returns null when the decoded bytes are not an image, and getView then shows a
     * null bitmap.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory
                .decodeByteArray(decodedByte, 0, decodedByte.length);
    }

}

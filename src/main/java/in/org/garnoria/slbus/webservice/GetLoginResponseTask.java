/*
 * Logs a user in on a background thread, stores the returned tokens and the first device's
 * settings, and turns the server's device list into app model objects for the caller.
 * doInBackground makes the login and token requests, asks each device for its firmware version,
 * converts groups, nodes, scenes and sensors, and groups the devices by site name. Its result map
 * reaches onPostExecute in one of three forms: "fail" with a "msg", "pass" with a "siteMap", or
 * empty when the callback has already received the device list. On "pass" a site picker opens, and
 * tapping a site hands that site's devices to the same callback.
 */
package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garnoria.apps.core.AppSettings;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.buscom.model.DnssDataDetailsLoginRs;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.GroupDataDetails;
import in.org.garnoria.buscom.model.GroupDataLoginRs;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.model.NodeListLoginRs;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.buscom.model.ScenesListLoginRs;
import in.org.garnoria.buscom.model.Sensor;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppInfo;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.model.AccessTokenRS;
import in.org.garnoria.slbus.model.ServerLoginResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The String varargs are never read, because the credentials come from the constructor. The Map
 * result is the only data passed on to onPostExecute.
 */
public class GetLoginResponseTask extends AsyncTask<String, String, Map<String, Object>> {

    /**
     * Receives the device list in one of two ways: straight from doInBackground on the worker
     * thread, or from a row click in the site picker on the UI thread.
     */
    CallBack callback;
    /**
     * Stays null when isProgressbar is false, so onPostExecute skips the dismiss.
     */
    private ProgressDialog progressDialog = null;
    private boolean isProgressbar;
    private Activity activity;
    private String userName, pass;
    /**
     * When false, a login that returns devices still stores settings but neither calls the
     * callback nor shows a picker, and the result map stays empty.
     */
    private boolean isUserClickLoginBtn;

    public GetLoginResponseTask(CallBack callback, boolean isProgressbar, Activity activity, String userName,
                                String pass, boolean isUserClickLoginBtn) {
        this.callback = callback;
        this.isProgressbar = isProgressbar;
        this.activity = activity;
        this.userName = userName;
        this.pass = pass;
        this.isUserClickLoginBtn = isUserClickLoginBtn;
    }

    @Override
    protected void onPreExecute() {
        if (isProgressbar) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);
        }
        super.onPreExecute();
    }

    @Override
    protected Map<String, Object> doInBackground(String... strings) {

        Map<String, Object> map = new HashMap<>();

        ServerLoginResponse response;

        try {
            // Both requests run before either reply is checked, so the token request is made even
            // when the login is refused.
            String loginResponse = BusCom.loginRequest(userName, pass, AppInfo.getActivity());
            String accessTokenInfo = BusCom.getAccessTokenInfo(userName, pass);
            Gson gson = new Gson();

            // Gson returns null for a null or empty body, which the next check reports as a
            // generic failure.
            response = gson.fromJson(loginResponse, ServerLoginResponse.class);

            if (response == null) {
                map.put("status", "fail");
                map.put("msg", "Something went wrong");
                return map;
            }
            // A false status returns the server's own msg as the failure text shown to the user.
            if (response.isStatus()) {
                // A null msg alongside a true status throws here, and the catch reports it as
                // "Unable to get device data".
                if (response.getMsg().equals("success")) {
                    // No token setter is called when the token reply does not parse to an object.
                    AccessTokenRS accessTokenRS = gson.fromJson(accessTokenInfo, AccessTokenRS.class);
                    if (accessTokenRS != null) {
                        AppSettingsSmartLiving.setAccessTokenData(accessTokenRS.getAccess_token());
                        AppSettingsSmartLiving.setAccessTokenType(accessTokenRS.getTokenType());
                        AppSettingsSmartLiving.setAccessTokenExpiresIn(accessTokenRS.getExpiresIn());
                        AppSettingsSmartLiving.setRefreshTokenData(accessTokenRS.getRefreshToken());
                    }
                    if (response.getData() != null) {
                        List<DnssDataDetailsLoginRs> dnssDataDetailsLoginRsList = response.getData().getDnsListData();

                        List<DnssDataDetails> deviceList = new ArrayList<>();
                        DnssDataDetails deviceData;

                        // A null or empty device list skips all parsing: the callback gets an
                        // empty list with "success", and cloud login is not flagged.
                        if (dnssDataDetailsLoginRsList != null && dnssDataDetailsLoginRsList.size() > 0) {
                            AppSettingsSmartLiving.setCloudLogin(true);
                            AppSettingsSmartLiving.setCustId(response.getCid());

                            // This first pass rewrites group ids in place before any of them are
                            // copied. Every "G" is removed, and if one character remains the id
                            // becomes "G" plus BusCom.getIntOfStringValue of that character, so
                            // "G5" gives temp "5" and is rewritten. Longer ids such as "G12" are
                            // left as they are.
                            for (DnssDataDetailsLoginRs dnssDataDetailsObj : dnssDataDetailsLoginRsList) {

                                if (dnssDataDetailsObj != null && dnssDataDetailsObj.getGroupList() != null && dnssDataDetailsObj.getGroupList().size() > 0) {
                                    for (GroupDataLoginRs groupData : dnssDataDetailsObj.getGroupList()) {
                                        if (groupData != null && groupData.getGroupId() != null) {
                                            String temp = groupData.getGroupId().replace("G", "");
                                            if (temp.length() == 1) {
                                                groupData.setGroupId("G" + BusCom.getIntOfStringValue(temp.charAt(0)));
                                            }
                                        }
                                    }
                                }
                            }

                            Map<String, List<DnssDataDetails>> deviceListSiteName = new HashMap<>();
                            List<DnssDataDetails> siteDeviceList;

                            // Always true at this point, since the enclosing branch already
                            // required a non-empty list.
                            if (dnssDataDetailsLoginRsList.size() > 0) {

                                for (DnssDataDetailsLoginRs dataDetailsLoginRs : dnssDataDetailsLoginRsList) {
                                    deviceData = new DnssDataDetails();
                                    deviceData.setBus(dataDetailsLoginRs.getBus());
                                    deviceData.setDname(dataDetailsLoginRs.getDname());
                                    deviceData.setSname(dataDetailsLoginRs.getSname());
                                    deviceData.setDtype(dataDetailsLoginRs.getDtype());
                                    deviceData.setUuid(dataDetailsLoginRs.getUuid());
                                    deviceData.setRmacid(dataDetailsLoginRs.getRmacid());
                                    deviceData.setIpAddress(dataDetailsLoginRs.getIpAddress());

                                    // One synchronous request per device on this worker thread. A
                                    // failed send or an unparsable reply throws into the outer
                                    // catch, which aborts the whole login and tells the user.
                                    String url = BusCom.getUrl(dataDetailsLoginRs.getIpAddress());

                                    // Ask the device for its firmware version
                                    BusCom sendCmd = new BusCom("{\"dinfo\":{\"fwver\":\"?\"}}", url, dataDetailsLoginRs.getUuid(), activity);
                                    String dinfoReply = sendCmd.send(dataDetailsLoginRs.getUuid());

                                    // Two reply shapes are accepted: status true with data.dinfo,
                                    // or dinfo at the top level. Any other shape leaves objdinfo
                                    // empty and the firmware version unset. A wrapped reply whose
                                    // data lacks dinfo throws and fails the login.
                                    JSONObject resp_jsonObj = new JSONObject(dinfoReply);
                                    JSONObject objdinfo = new JSONObject();
                                    if (resp_jsonObj.has("status") && resp_jsonObj.getBoolean("status") && resp_jsonObj.has("data")) {
                                        objdinfo = resp_jsonObj.getJSONObject("data").getJSONObject("dinfo");
                                    } else if (resp_jsonObj.has("dinfo")) {
                                        objdinfo = resp_jsonObj.getJSONObject("dinfo");
                                    }
                                    if (objdinfo.has("fwver")) {
                                        deviceData.setFwVar(objdinfo.getString("fwver"));
                                    }

                                    List<GroupData> list_groupLogin = new ArrayList<>();
                                    // A null group list gives the device an empty group list
                                    // rather than null.
                                    for (GroupDataLoginRs groupDataLoginRs : dataDetailsLoginRs.getGroupList() != null
                                            ? dataDetailsLoginRs.getGroupList() : new ArrayList<GroupDataLoginRs>()) {
                                        if (groupDataLoginRs != null) {
                                            GroupData groupData = new GroupData();
                                            groupData.setGroupName(groupDataLoginRs.getGroupName());
                                            groupData.setGroupId(groupDataLoginRs.getGroupId());

                                            GroupDataDetails group = new GroupDataDetails();
                                            group.setGroupID(groupDataLoginRs.getGroupId());
                                            if (!TextUtils.isEmpty(groupDataLoginRs.getGroupId())) {
                                                // The id must be numeric once "G" is removed, so
                                                // "G12" gives key 12. A non-numeric id throws into
                                                // the outer catch and fails the whole login.
                                                group.setGroupKeyValue(Integer.parseInt(groupDataLoginRs.getGroupId().replace("G", "")));
                                            }
                                            if (groupDataLoginRs.getNs() != null) {
                                                ArrayList<Node> list = new ArrayList<>();
                                                Node node;
                                                for (NodeListLoginRs nodeLogin : groupDataLoginRs.getNs()) {
                                                    node = new Node();
                                                    node.setNodeName(nodeLogin.getNodeName());
                                                    // An empty key or type leaves that node field at its
                                                    // default.
                                                    if (!TextUtils.isEmpty(nodeLogin.getNodekey())) {
                                                        node.setNodeKey(Integer.parseInt(nodeLogin.getNodekey()));
                                                    }
                                                    if (!TextUtils.isEmpty(nodeLogin.getNodeType())) {
                                                        int type = Integer.parseInt(nodeLogin.getNodeType());
                                                        node.setNodeType(type);
                                                        // Only this node type reads nst: "tc" maps to WCT,
                                                        // "rgb" maps to RGB, and any other value leaves the
                                                        // subtype unset.
                                                        if (type == AppConstrants.DALI_SLRGBC) {
                                                            String nst = nodeLogin.getNst();
                                                            if (!TextUtils.isEmpty(nst)) {
                                                                if (Objects.equals(nst, "tc"))
                                                                    node.setNodeType8Type(Node.NodeType8Type.WCT);
                                                                if (Objects.equals(nst, "rgb"))
                                                                    node.setNodeType8Type(Node.NodeType8Type.RGB);
                                                            }
                                                        }
                                                    }
                                                    list.add(node);
                                                }
                                                group.setNodeList(list);
                                            }
                                            if (groupDataLoginRs.getSs() != null) {
                                                ArrayList<Scenes> list = new ArrayList<>();
                                                Scenes scenesDetails;
                                                for (ScenesListLoginRs scenesListLoginRs : groupDataLoginRs.getSs()) {
                                                    scenesDetails = new Scenes();
                                                    scenesDetails.setScenesName(scenesListLoginRs.getSn());
                                                    // shortValue keeps the low 16 bits, so 70000 becomes
                                                    // 4464. A null sk throws and fails the login.
                                                    scenesDetails.setScenesKeyValue(scenesListLoginRs.getSk().shortValue());
                                                    list.add(scenesDetails);
                                                }
                                                group.setScenesList(list);
                                            }
                                            if (groupDataLoginRs.getIs() != null) {
                                                List<Sensor> senList = new ArrayList<>();
                                                // Each map becomes one sensor. A "cit" entry sets
                                                // the control key from its integer value. Any other
                                                // key becomes the tag, and its characters at index 1
                                                // and 3 are turned by CharToInt into the control key
                                                // and instance index, so such keys need at least
                                                // four characters. When a map holds several keys,
                                                // later ones in the map's iteration order overwrite
                                                // earlier values.
                                                for (Map<String, String> sensorMap : groupDataLoginRs.getIs()) {
                                                    Sensor sensorObj = new Sensor();
                                                    for (String key : sensorMap.keySet()) {
                                                        if (key.equals("cit")) {
                                                            String cit = sensorMap.get(key);
                                                            sensorObj.setControl_key(Integer.parseInt(cit));
                                                        } else {
                                                            String name = sensorMap.get(key);
                                                            sensorObj.setTag(key);
                                                            sensorObj.setControl_key(GroupsSelectionFragment.CharToInt(key.charAt(1)));
                                                            sensorObj.setInstance_index(GroupsSelectionFragment.CharToInt(key.charAt(3)));
                                                            sensorObj.setName(name);
                                                        }
                                                    }
                                                    senList.add(sensorObj);
                                                }
                                                group.setSenList(senList);
                                            }
                                            // The converted details are attached only when nodes,
                                            // scenes and sensors are all present. If any one is
                                            // missing, the group keeps its name and id but its
                                            // details are dropped.
                                            if (groupDataLoginRs.getNs() != null && groupDataLoginRs.getSs() != null && groupDataLoginRs.getIs() != null) {
                                                groupData.setGroup(group);
                                            } else {
                                                groupData.setGroup(null);

                                            }
                                            list_groupLogin.add(groupData);
                                        }
                                    }
                                    deviceData.setGroupList(list_groupLogin);
                                    deviceList.add(deviceData);

                                    // Devices with the same site name share one list. HashMap also
                                    // accepts a null site name as a key of its own.
                                    if (deviceListSiteName.containsKey(deviceData.getSname())) {
                                        siteDeviceList = deviceListSiteName.get(deviceData.getSname());
                                    } else {
                                        siteDeviceList = new ArrayList<>();
                                    }
                                    siteDeviceList.add(deviceData);

                                    deviceListSiteName.put(deviceData.getSname(), siteDeviceList);
                                }
                            }
                            // Only the first device in reply order becomes the stored current
                            // device, which later tasks read back from AppSettingsSmartLiving.
                            if (deviceList.size() > 0) {
                                AppSettingsSmartLiving.setDeviceIpAddress(deviceList.get(0).getIpAddress());
                                AppSettings.setMacAddress(deviceList.get(0).getRmacid());
                                AppSettingsSmartLiving.setDname(deviceList.get(0).getDname());
                                AppSettingsSmartLiving.setUuid(deviceList.get(0).getUuid());
                                AppSettingsSmartLiving.setDeviceName(deviceList.get(0).getDname());
                                AppSettingsSmartLiving.setGeoTagData(deviceList.get(0).getGeoTagData());
                            }
                            // Two or more site names defer the choice to the picker through the
                            // "pass" result. A single site sends the full list to the callback at
                            // once and returns an empty map, so onPostExecute shows nothing.
                            if (isUserClickLoginBtn) {
                                if (deviceListSiteName.size() > 1) {
                                    map.put("status", "pass");
                                    map.put("siteMap", deviceListSiteName);
                                } else {
                                    callback.onCallback((Serializable) deviceList, "success");
                                    return map;
                                }
                            }
                        } else {
                            callback.onCallback(deviceList, "success");
                            return map;
                        }

                    } else {
                        map.put("status", "fail");
                        map.put("msg", "Unable to get device data");
                        return map;
                    }

                } else {
                    map.put("status", "fail");
                    map.put("msg", response.getMsg());
                    return map;
                }
            } else {
                map.put("status", "fail");
                map.put("msg", response.getMsg());
                return map;
            }
        } catch (Exception e) {
            // The login stops here, and onPostExecute shows the failure.
            e.printStackTrace();
            map.put("status", "fail");
            map.put("msg", "Unable to get device data");
        }

        // Reached after the catch, after the multi-site branch with "pass" and "siteMap", or with
        // an empty map when isUserClickLoginBtn is false.
        return map;

    }

    @Override
    protected void onPostExecute(Map<String, Object> map) {

        // A missing status, because the callback already ran or there is nothing to report, shows
        // no dialog.
        String status = (String) map.get("status");
        int image_id = R.drawable.default_error;
        if (status != null && status.equals("fail")) {
            // The icon is chosen by an exact match on the server's message text. Any other text
            // keeps the default error icon.
            if ("User Not Found".equals((String) map.get("msg"))) {
                image_id = R.drawable.user_name_not_found;
            }
            if ("Wrong Password".equals((String) map.get("msg"))) {
                image_id = R.drawable.invalid_password;
            }
            DialogUtils.showAlertDialog(activity, "Login", (String) map.get("msg"), "OK", image_id, null);
        }
        // The size check repeats the one in doInBackground, so the picker opens only for two or
        // more sites.
        if (status != null && status.equals("pass") && map.get("siteMap") != null) {
            Map<String, List<DnssDataDetails>> deviceListSiteName = (Map<String, List<DnssDataDetails>>) map.get("siteMap");
            if (deviceListSiteName != null && deviceListSiteName.keySet().size() > 1) {
                showDialog(activity, deviceListSiteName);
            }
        }
        // Dismiss runs after any alert has been shown, and exceptions thrown while dismissing are
        // swallowed.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the site picker from the add_node_list_alert layout, with one list row per site name
     * under a title asking for a choice. The row click that delivers the chosen devices is set up
     * in the adapter.
     */
    private void showDialog(Activity activity, Map<String, List<DnssDataDetails>> deviceList) {
        SiteNameListAdapter adapter = new SiteNameListAdapter(activity, deviceList);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogview = activity.getLayoutInflater().inflate(R.layout.add_node_list_alert, null);
        builder.setView(dialogview);
        AlertDialog alertDialog = builder.create();
        ListView siteListView = dialogview.findViewById(R.id.list_in);
        siteListView.setAdapter(adapter);
        TextView title = dialogview.findViewById(R.id.title_in);
        title.setText("Please select site");
        alertDialog.show();
    }

    /**
     * The ArrayAdapter's own item storage is not used: the count and row contents come from the
     * map and the name list.
     */
    class SiteNameListAdapter extends ArrayAdapter<Scenes> {

        /**
         * Key snapshot taken once in the constructor. Row positions index into it, so rows appear
         * in the HashMap's iteration order.
         */
        final ArrayList<String> siteNameList = new ArrayList<>();
        public Map<String, List<DnssDataDetails>> deviceListSiteName;
        private LayoutInflater inflater;

        public SiteNameListAdapter(Context context, Map<String, List<DnssDataDetails>> deviceListSiteName) {
            super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.deviceListSiteName = deviceListSiteName;
            if (deviceListSiteName != null) {
                siteNameList.addAll(deviceListSiteName.keySet());
            }


        }

        @Override
        public int getCount() {
            // Reads the map directly, so the map must be non-null once the list is bound. The
            // constructor's null check guards only the name list.
            return deviceListSiteName.size();
        }

        @Override
        public long getItemId(int position) {
            return deviceListSiteName.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            // If no view to recycle
            if (convertView == null) {

                // Then create the view!

                // Because we're using a custom layout (dname_list_view.xml), we need to use the layout inflater
                convertView = inflater.inflate(R.layout.dname_list_view, parent, false);

                // Now that we have the base view, find the sub views (so that we can set them)
                vh = new ViewHolder();
                vh.sceneIcon = convertView.findViewById(R.id.nodeOrSceneIcon);
                vh.sceneName = convertView.findViewById(R.id.nodeOrSceneName);
                vh.grupname = convertView.findViewById(R.id.grupname);
                // The group-name view is hidden, so a site row shows only an icon and a name.
                vh.grupname.setVisibility(View.GONE);
                // Finally, attach the main view container with the 'subviews'
                // so that we can access them quickly later
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Set the values for the subviews
            if (deviceListSiteName.size() > 0) {
                vh.sceneIcon.setImageResource(R.drawable.site_view);
                // The listener is replaced on every bind, so a recycled row always reports the
                // site at its current position.
                vh.sceneName.setText(siteNameList.get(position));

                convertView.setOnClickListener(v -> callback.onCallback((Serializable) deviceListSiteName.get(siteNameList.get(position)), "success"));
            }

            return convertView;
        }

        // A basic container for the subviews we're going to be setting
        public class ViewHolder {

            public ImageView sceneIcon;
            public TextView sceneName;
            public TextView grupname;
        }
    }
}

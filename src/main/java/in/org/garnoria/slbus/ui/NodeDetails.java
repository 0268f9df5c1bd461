/*
 * Picks and shows a details fragment that matches the type of one node, using the node, group
 * details and group data passed in the starting intent. loadFragment swaps the chosen fragment
 * into R.id.mainLayout, giving it the node and the group uuid as arguments. A LiveData observer on
 * GroupsSelectionFragment.finalGroupData looks up the same group by uuid and the same node by key,
 * then reloads the fragment for some node types. IR controller nodes first fetch their IR entries
 * over HTTP in IrBlasterDetailsTask, and that fragment appears only when the fetch succeeds. The
 * settings button reads a geotag from the device before it opens SettingActivity.
 */
package in.org.garnoria.slbus.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.garnoria.apps.core.Idm;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.GroupDataDetails;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppInfo;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.fragment.NodeAcDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeCurtainDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeDimmableSwtichDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeFanDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeIRControllerDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeLedDetailsFragment;
import in.org.garnoria.slbus.fragment.NodePlugDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeRGBDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeSwitchDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeWaterLevelDetailsFragment;
import in.org.garnoria.slbus.fragment.NodeWhiteTunableDetailsFragment;
import in.org.garnoria.slbus.model.IRBlasterDetails;
import in.org.garnoria.slbus.model.ModeType;
import in.org.garnoria.slbus.webservice.getGeoLocationIntoDeviceTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the details fragment matching the type of the selected node.
 *
 * The displayed node is refreshed from {@link GroupsSelectionFragment#finalGroupData}
 * using the node key.
 */
public class NodeDetails extends BaseActivity implements AppConstrants {

    /**
     * Replaced by the matching node from each finalGroupData update, so loadFragment always sends
     * the latest copy to the fragment.
     */
    private Node node;
    public GroupData groupData;
    private GroupDataDetails groupDataDetails;
    private String mDeviceMac;
    /**
     * Static copy of groupData taken from the intent, so it can be reached without a reference to
     * this activity; it is only set when the GROUP_DATA extra is present.
     */
    public static GroupData newGroupData;
    /**
     * Static AC mode settings that are reset to their defaults each time loadFragment runs for an
     * AC node, just before the AC fragment is created.
     */
    public static ModeType modeType;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_node_details_new);

        // The extras must be read before loadFragment is called, because it dereferences node and
        // groupData; if either extra is missing, loadFragment fails.
        if (getIntent().hasExtra("NODE")) {
            node = (Node) getIntent().getSerializableExtra("NODE");
        }
        if (getIntent().hasExtra("GROUP")) {
            groupDataDetails = (GroupDataDetails) getIntent().getSerializableExtra("GROUP");
        }
        if (getIntent().hasExtra("GROUP_DATA")) {
            groupData    = (GroupData) getIntent().getSerializableExtra("GROUP_DATA");
            newGroupData = groupData;
        }

        // The first load uses the node from the intent; later loads come from the finalGroupData
        // observer.
        loadFragment();

        // When a device name is stored, the title shows SceneDetailsActivity.groupName; otherwise
        // it falls back to the application name string.
        if (AppSettingsSmartLiving.getDname() != null) {
            String[] data = AppSettingsSmartLiving.getDname().split("!!##");
            TextView appTitle = findViewById(R.id.appTitle);
            appTitle.setText(SceneDetailsActivity.groupName);
        } else {
            ((TextView) findViewById(R.id.appTitle))
                    .setText(getResources().getString(R.string.application_name_lbl));
        }

        // Each tap runs getGeoLocationIntoDeviceTask against the stored device IP and opens
        // settings from its callback.
        findViewById(R.id.settingBtn).setOnClickListener(v ->
                new getGeoLocationIntoDeviceTask(new CallBack() {
                    @Override
                    public void onCallback(Object object, String message) {
                        // geoTag stays an empty string when the response has no dinfo object,
                        // dinfo has no geotag, or parsing throws, so settings is still opened in
                        // each of these cases.
                        JSONObject jsonObject = (JSONObject) object;
                        String geoTag = "";
                        if (jsonObject.has("dinfo")) {
                            try {
                                JSONObject jsobj = jsonObject.getJSONObject("dinfo");
                                if (jsobj.has("geotag")) {
                                    geoTag = jsobj.getString("geotag");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Intent settingsIntent = new Intent(NodeDetails.this, SettingActivity.class);
                        // The device type comes from the GROUP_DATA extra, so the settings screen
                        // depends on that extra being present.
                        settingsIntent.putExtra("DTYPE", groupData.getDtype());
                        settingsIntent.putExtra("GEO_TAG", geoTag);
                        startActivity(settingsIntent);
                    }
                }, true, NodeDetails.this, AppSettingsSmartLiving.getDeviceIpAddress()).execute()
        );

        // Single observer — resolves node from finalGroupData by node key.
        GroupsSelectionFragment.finalGroupData.observe(NodeDetails.this, groupDataList -> {
            // Walks only the group list at selectedGroupPosition, matching first on group uuid and
            // then on node key.
            for (GroupData gd : GroupsSelectionFragment.finalGroupData.getValue()
                    .get(GroupsSelectionFragment.selectedGroupPosition)) {
                if (gd.getUuid().equals(groupData.getUuid())) {
                    for (Node n : gd.getGroup().getNodeList()) {
                        if (node.getNodeKey() == n.getNodeKey()) {
                            // The level is saved before this.node is replaced, because the RGB
                            // check below compares the old level with the new one.
                            int oldLevel = this.node.getNodeLevel();
                            this.node = n;
                            // Reloads the fragment for every node type except curtain, fan, LED
                            // and DLC, whose shown fragment is left as is. RGB nodes reload only
                            // when the level changes, e.g. 40 to 60 reloads but 40 to 40 does not.
                            if (n.getNodeType() != AppConstrants.DALI_SLCMC && this.node.getNodeType() != AppConstrants.DALI_SLFANC
                                    && this.node.getNodeType() != AppConstrants.DALI_SLLEDM
                                    && this.node.getNodeType() != AppConstrants.DALI_SLDLC
                                    && (this.node.getNodeType() != AppConstrants.DALI_SLRGBC
                                            || oldLevel != n.getNodeLevel())) {
                                loadFragment();
                            }
                        }
                    }
                }
            }
        });
    }

    // ── Fragment loading ──────────────────────────────────────────────────────

    private void loadFragment() {
        // One transaction and one argument bundle are built for every branch; a branch that
        // commits nothing leaves the transaction unused.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putSerializable("NODE_DETAILS", node);
        bundle.putString("UUID", groupData.getUuid());

        if (AppConstrants.DALI_SLSW == node.getNodeType()) {
            NodeSwitchDetailsFragment fragment = NodeSwitchDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            ft.replace(R.id.mainLayout, fragment, "NodeSwitchDetailsFragment");
            ft.commit();

        } else if (AppConstrants.DALI_SLPLUG == node.getNodeType()) {
            NodePlugDetailsFragment fragment = NodePlugDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            ft.replace(R.id.mainLayout, fragment, "NodePlugDetailsFragment");
            ft.commit();

        } else if (AppConstrants.DALI_SLDSW == node.getNodeType()) {
            NodeDimmableSwtichDetailsFragment fragment = NodeDimmableSwtichDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            ft.replace(R.id.mainLayout, fragment, "NodeDimmableSwtichDetailsFragment");
            ft.commit();

        } else if (AppConstrants.DALI_SLFANC == node.getNodeType()) {
            NodeFanDetailsFragment fragment = NodeFanDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            ft.replace(R.id.mainLayout, fragment, "NodeFanDetailsFragment");
            ft.commit();

        } else if (AppConstrants.DALI_SLCMC == node.getNodeType()) {
            NodeCurtainDetailsFragment fragment = NodeCurtainDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            ft.replace(R.id.mainLayout, fragment, "NodeCurtainDetailsFragment");
            ft.commit();

        } else if (AppConstrants.DALI_SLDLC == node.getNodeType() || AppConstrants.DALI_SLSCH == node.getNodeType()) {
            // No details fragment for these node types.

        } else if (AppConstrants.DALI_SLIRC == node.getNodeType()) {
            // IR controller nodes get no fragment here; IrBlasterDetailsTask commits its own
            // transaction once the IR list arrives.
            refreshControlerData();

        } else if (AppConstrants.DALI_SLAIRC == node.getNodeType()) {
            // The defaults are TURBO, LOW and POS1, and they overwrite any earlier static value
            // each time an AC node is loaded.
            modeType = new ModeType();
            modeType.setAcMode(ModeType.AcMode.TURBO);
            modeType.setFanMode(ModeType.FanMode.LOW);
            modeType.setSwingMode(ModeType.SwingMode.POS1);

            NodeAcDetailsFragment fragment = NodeAcDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            ft.replace(R.id.mainLayout, fragment, "NODE_AC_DETAILS_FRAGMENT");
            ft.commit();

        } else if (AppConstrants.DALI_SLLEDM == node.getNodeType()) {
            NodeLedDetailsFragment fragment = NodeLedDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            ft.replace(R.id.mainLayout, fragment, "NODE_LED_DETAILS_FRAGMENT");
            ft.commit();

        } else if (AppConstrants.DALI_SLRGBC == node.getNodeType()) {

            // A node of the RGB type is split by its type-8 subtype: WCT shows the white tunable
            // fragment, and any other value shows the RGB fragment.
            if (Node.NodeType8Type.WCT.equals(node.getNodeType8Type())) {
                NodeWhiteTunableDetailsFragment fragment = NodeWhiteTunableDetailsFragment.newInstance();
                fragment.setArguments(bundle);
                ft.replace(R.id.mainLayout, fragment, "NODE_WHITE_TUNABLE_DETAILS_FRAGMENT");
                ft.commit();
            } else {
                NodeRGBDetailsFragment fragment = NodeRGBDetailsFragment.newInstance();
                fragment.setArguments(bundle);
                ft.replace(R.id.mainLayout, fragment, "NODE_RGB_DETAILS_FRAGMENT");
                ft.commit();
            }

        } else if (AppConstrants.DALI_SLWLC == node.getNodeType()) {
            NodeWaterLevelDetailsFragment fragment = NodeWaterLevelDetailsFragment.newInstance();
            fragment.setArguments(bundle);
            ft.replace(R.id.mainLayout, fragment, "NODE_WATER_LEVEL_DETAILS_FRAGMENT");
            ft.commit();
        }
    }

    // ── IR controller ─────────────────────────────────────────────────────────

    private void refreshControlerData() {
        // Shows a progress dialog while the IR data loads.
        new IrBlasterDetailsTask(true).execute();
    }

    /**
     * Builds IR entries from the "ir" array, reading the "ik" and "ic" strings of each element in
     * order. A null object or a missing "ir" key gives an empty list. A JSONException partway
     * through logs the error and returns the entries read up to that point, e.g. one entry if the
     * second element has no "ic".
     */
    private ArrayList<IRBlasterDetails> parsingIrBlasterDetails(JSONObject jsonObject) {
        ArrayList<IRBlasterDetails> irBlasterDetailsList = new ArrayList<>();
        if (jsonObject != null) {
            try {
                if (jsonObject.has("ir")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("ir");
                    if (jsonObject.has("mac")) {
                        // Stores the MAC in both mDeviceMac and groupDataDetails. If the response
                        // has no "mac", mDeviceMac keeps its earlier value, which can be null.
                        mDeviceMac = jsonObject.getString("mac");
                        groupDataDetails.setGroupIrMac(mDeviceMac);
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        IRBlasterDetails ir = new IRBlasterDetails();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        ir.setIk(obj.getString("ik"));
                        ir.setIc(obj.getString("ic"));
                        irBlasterDetailsList.add(ir);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return irBlasterDetailsList;
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    public static String getNodeType(int nodeTypeId) {
        // Maps a node type constant to its short label; any other id gives "Undefined". The IR
        // controller maps to "SL-IRB".
        switch (nodeTypeId) {
            case AppConstrants.DALI_SLSW:  return "SL-SW";
            case AppConstrants.DALI_SLDSW:  return "SL-DSW";
            case AppConstrants.DALI_SLFANC:  return "SL-FANC";
            case AppConstrants.DALI_SLCMC:  return "SL-CMC";
            case AppConstrants.DALI_SLDLC:  return "SL-DLC";
            case AppConstrants.DALI_SLSCH:  return "SL-SCH";
            case AppConstrants.DALI_SLIRC:  return "SL-IRB";
            case AppConstrants.DALI_SLAIRC:  return "SL-AIRC";
            case AppConstrants.DALI_SLLEDM:  return "SL-LEDM";
            case AppConstrants.DALI_SLPLUG:  return "SL-PLUG";
            case AppConstrants.DALI_SLWLC:  return "SL-WLC";
            case AppConstrants.DALI_SLRGBC:  return "SL-RGBC";
            default:   return "Undefined";
        }
    }

    // ── IR blaster AsyncTask ──────────────────────────────────────────────────

    public class IrBlasterDetailsTask extends AsyncTask<Object, Object, Object> {

        /**
         * Stays null when no dialog is requested, which onPostExecute checks before it dismisses.
         */
        private ProgressDialog progressDialog = null;
        private boolean isShowProgressDialog;

        public IrBlasterDetailsTask(boolean isShowProgressDialog) {
            this.isShowProgressDialog = isShowProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            if (isShowProgressDialog) {
                progressDialog = ProgressDialog.show(Idm.getActivity(), null, "Please wait...", true);
            }
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Runs off the main thread; any exception is logged and turned into a null result.
                BusCom core = new BusCom(NodeDetails.this, AppSettingsSmartLiving.getUuid());
                return core.getJSONFromUrl(
                        "http:/" + AppSettingsSmartLiving.getDeviceIpAddress() + "/slbus/irb",
                        AppInfo.getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            // The dialog is dismissed before the result is checked, so it closes on failure as
            // well.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null result shows no IR fragment, and the main layout keeps whatever it held
            // before.
            if (object != null) {
                JSONObject jsonObject = (JSONObject) object;
                ArrayList<IRBlasterDetails> irBlasterDetailsArrayList = parsingIrBlasterDetails(jsonObject);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putSerializable("IR_BLASTER_LIST", irBlasterDetailsArrayList);
                // The MAC sent here is the one that parsingIrBlasterDetails just stored, so
                // parsing has to run before the bundle is filled.
                bundle.putString("GROUP_IR_MAC", mDeviceMac);
                NodeIRControllerDetailsFragment fragment = NodeIRControllerDetailsFragment.newInstance();
                fragment.setArguments(bundle);
                ft.replace(R.id.mainLayout, fragment, "NodeIRControllerDetailsFragment");
                ft.commit();
            }
        }
    }
}

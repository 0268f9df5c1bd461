/*
 * Shows an air conditioner node whose power state lives in the Node and whose mode, fan and swing
 * live in the shared static NodeDetails.modeType. onCreateView reads the node from the arguments,
 * wires the buttons, draws the current state and then asks the device for its state. Each tap
 * sends all four values: the current ones with one of them changed. The reply goes through
 * keepAcState into the node and modeType, and showState then redraws from there. The fragment
 * never changes the screen on its own; it waits for the device to answer.
 */
package in.org.garnoria.slbus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.common.ac_constants;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.webservice.DaliAcCommandTask;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.ModeType;
import in.org.garnoria.slbus.ui.AcModeChangeActivity;
import in.org.garnoria.slbus.ui.NodeDetails;
import in.org.garnoria.slbus.ui.SchedularNodeListActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an air conditioner node: power, mode, fan speed and swing, kept in NodeDetails.modeType.
 * Each value goes to the device as its index in ModeType's enums, which is also its index in
 * ac_constants; the device answers with the state it then holds.
 */
public class NodeAcDetailsFragment extends Fragment {

    // Images by enum index; 0 means no image for that value, so only its name shows.
    private static final int[] MODE_ON = {R.drawable.mode_turbo_on, R.drawable.mode_auto_on,
            R.drawable.mode_cool_on, R.drawable.mode_dry_on, R.drawable.mode_eco_on, R.drawable.mode_fan_on, 0, 0, 0, 0};
    /**
     * showValue indexes these arrays by enum ordinal, so each array needs an entry for every value
     * of its enum, in the same order as the enum.
     */
    private static final int[] MODE_DISABLED = {R.drawable.mode_turbo_disabled, R.drawable.mode_auto_disabled,
            R.drawable.mode_cool_disabled, R.drawable.mode_dry_disabled, R.drawable.mode_eco_disabled,
            R.drawable.mode_fan_disabled, 0, 0, 0, 0};
    /**
     * The fifth fan value has no image, so that value shows only its name.
     */
    private static final int[] FAN_ON = {R.drawable.fan_auto_state_on, R.drawable.fan_low_state_on,
            R.drawable.fan_medium_state_on, R.drawable.fan_high_state_on, 0};
    private static final int[] FAN_DISABLED = {R.drawable.fan_auto_state_disabled, R.drawable.fan_low_state_disabled,
            R.drawable.fan_medium_state_disabled, R.drawable.fan_high_state_disabled, 0};
    /**
     * All six swing values have an image for both states.
     */
    private static final int[] SWING_ON = {R.drawable.swing_pos1_on, R.drawable.swing_pos2_on, R.drawable.swing_pos3_on,
            R.drawable.swing_pos4_on, R.drawable.swing_pos5_on, R.drawable.swing_auto_on};
    private static final int[] SWING_DISABLED = {R.drawable.swing_pos1_disabled, R.drawable.swing_pos2_disabled,
            R.drawable.swing_pos3_disabled, R.drawable.swing_pos4_disabled, R.drawable.swing_pos5_disabled,
            R.drawable.swing_auto_disabled};

    private View view;
    private Node node;

    public NodeAcDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * No arguments are set here; the caller must supply "NODE_DETAILS" and "UUID" before the
     * fragment is shown, because onCreateView and the scheduler button read them.
     */
    public static NodeAcDetailsFragment newInstance() {
        NodeAcDetailsFragment fragment = new NodeAcDetailsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_node_ac_details, container, false);
        // If the caller set no arguments, getArguments returns null and this line throws.
        node = (Node) getArguments().getSerializable("NODE_DETAILS");
        initButtonClickListiner();
        // The screen first draws whatever modeType holds, and the device's reply then redraws it.
        showState();
        // NodeDetails has just reset modeType to its defaults; ask the device for the real state.
        sendAcCommand("\"?\"", "\"?\"", "\"?\"", "\"?\"");
        return view;
    }

    private void showState() {
        // Only the exact text "ON" counts as on; null or any other state draws the unit as off.
        boolean on = "ON".equals(node.getNodeState());
        ModeType.AcMode mode = NodeDetails.modeType.getAcMode();
        ((ImageView) view.findViewById(R.id.powerBtn)).setImageResource(on
                ? R.drawable.air_condition_button_on : R.drawable.air_condition_button_off);
        // For example, with the unit on and mode ordinal 2, the button shows MODE_ON[2] (cool) and
        // the label shows modeNames[2].
        showValue(R.id.acModeBtn, R.id.modeValue, on, on ? MODE_ON : MODE_DISABLED,
                mode.ordinal(), ac_constants.modeNames[mode.ordinal()]);
        // As on the smart feature screen, the fan speed is fixed in TURBO, AUTO and DRY.
        boolean fan = on && mode != ModeType.AcMode.TURBO && mode != ModeType.AcMode.AUTO && mode != ModeType.AcMode.DRY;
        // For example, with the unit on and in COOL, fan is true and the fan button is enabled; in
        // DRY it is drawn disabled.
        showValue(R.id.acFanBtn, R.id.fanValue, fan, fan ? FAN_ON : FAN_DISABLED,
                NodeDetails.modeType.getFanMode().ordinal(), ac_constants.fanSpeedNames[NodeDetails.modeType.getFanMode().ordinal()]);
        // Swing labels are the enum constant names, not names from ac_constants.
        showValue(R.id.acSwingBtn, R.id.swingValue, on, on ? SWING_ON : SWING_DISABLED,
                NodeDetails.modeType.getSwingMode().ordinal(), NodeDetails.modeType.getSwingMode().name());
    }

    /**
     * When the image entry is 0, the button keeps the image it already showed, which may belong to
     * an earlier value; the enabled flag and the label still update.
     */
    private void showValue(int buttonId, int textId, boolean enabled, int[] images, int index, String name) {
        if (images[index] != 0) {
            ((ImageView) view.findViewById(buttonId)).setImageResource(images[index]);
        }
        // A disabled button ignores taps, so no choice dialog opens for it.
        view.findViewById(buttonId).setEnabled(enabled);
        ((TextView) view.findViewById(textId)).setText(name);
    }

    /**
     * Sends {"acinfo":{"nk":key,"pwr":p,"mode":m,"fan":f,"swing":s}}, where "?" only asks. The
     * reply, bare or in the cloud's "data", carries the whole state; other replies change nothing.
     */
    private void sendAcCommand(String pwr, String mode, String fan, String swing) {
        // Values are spliced in as they are: unquoted numbers from send, or the quoted "?" from
        // the query. The node key is an unquoted number.
        String postText = "{\"acinfo\":{\"nk\":" + node.getNodeKey() + ",\"pwr\":" + pwr + ",\"mode\":" + mode
                + ",\"fan\":" + fan + ",\"swing\":" + swing + "}}";
        new DaliAcCommandTask(postText, new CallBack() {
            @Override
            public void onCallback(Object o, String s) {
                // showState is also inside the try, so nothing thrown while drawing reaches the
                // task either.
                try {
                    keepAcState(node, s);
                    showState();
                } catch (Exception ignored) {
                }
            }
        }, getActivity(), AppSettingsSmartLiving.getDeviceIpAddress()).execute();
    }

    /**
     * Keeps the state an "acinfo" reply carries in the node and NodeDetails.modeType; a reply
     * without it, or with a value out of range, changes nothing and throws.
     */
    public static void keepAcState(Node node, String reply) throws JSONException {
        // JSONException from a missing key or a non-integer value is declared, but an out-of-range
        // index below throws an unchecked exception instead.
        JSONObject acinfo = BusCom.deviceReply(reply).getJSONObject("acinfo");
        // All three enum lookups run before any write. An index past the enum's values throws
        // ArrayIndexOutOfBoundsException first, so the node and modeType are never left half
        // updated.
        ModeType.AcMode acMode = ModeType.AcMode.values()[acinfo.getInt("mode")];
        ModeType.FanMode fanMode = ModeType.FanMode.values()[acinfo.getInt("fan")];
        ModeType.SwingMode swingMode = ModeType.SwingMode.values()[acinfo.getInt("swing")];
        // Only pwr 1 means on; 0 or any other number stores "OFF".
        node.setNodeState(acinfo.getInt("pwr") == 1 ? "ON" : "OFF");
        NodeDetails.modeType.setAcMode(acMode);
        NodeDetails.modeType.setFanMode(fanMode);
        NodeDetails.modeType.setSwingMode(swingMode);
    }

    /**
     * Turns each int into its decimal text, which becomes an unquoted JSON number in the request.
     */
    private void send(int pwr, int mode, int fan, int swing) {
        sendAcCommand("" + pwr, "" + mode, "" + fan, "" + swing);
    }

    private void initButtonClickListiner() {
        // Power toggles the unit: an "ON" node sends 0 and any other state sends 1, with mode, fan
        // and swing resent unchanged.
        view.findViewById(R.id.powerBtn).setOnClickListener(v ->
                send("ON".equals(node.getNodeState()) ? 0 : 1, NodeDetails.modeType.getAcMode().ordinal(),
                        NodeDetails.modeType.getFanMode().ordinal(), NodeDetails.modeType.getSwingMode().ordinal()));
        // The dialog's index which is sent as the mode ordinal. Every pick also sends pwr 1, so
        // choosing a mode turns the unit on.
        view.findViewById(R.id.acModeBtn).setOnClickListener(v ->
                DialogUtils.singleChoice("Mode", ac_constants.modeNames, NodeDetails.modeType.getAcMode().ordinal(),
                        (item, which) -> send(1, which, NodeDetails.modeType.getFanMode().ordinal(),
                                NodeDetails.modeType.getSwingMode().ordinal())).show());
        // As with mode, picking a fan speed sends pwr 1 with the chosen index and the other values
        // unchanged.
        view.findViewById(R.id.acFanBtn).setOnClickListener(v ->
                DialogUtils.singleChoice("Fan", ac_constants.fanSpeedNames, NodeDetails.modeType.getFanMode().ordinal(),
                        (item, which) -> send(1, NodeDetails.modeType.getAcMode().ordinal(), which,
                                NodeDetails.modeType.getSwingMode().ordinal())).show());
        // Each swing name is stored at its ordinal, so the dialog index the user picks equals the
        // SwingMode ordinal sent to the device.
        CharSequence[] swingNames = new CharSequence[ModeType.SwingMode.values().length];
        for (ModeType.SwingMode swingMode : ModeType.SwingMode.values()) {
            swingNames[swingMode.ordinal()] = swingMode.name();
        }
        view.findViewById(R.id.acSwingBtn).setOnClickListener(v ->
                DialogUtils.singleChoice("Swing", swingNames, NodeDetails.modeType.getSwingMode().ordinal(),
                        (item, which) -> send(1, NodeDetails.modeType.getAcMode().ordinal(),
                                NodeDetails.modeType.getFanMode().ordinal(), which)).show());

        // The smart-feature screen gets this node and the dtype held in NodeDetails.newGroupData.
        view.findViewById(R.id.smartFeatureBtn).setOnClickListener(v -> startActivity(new Intent(getActivity(),
                AcModeChangeActivity.class).putExtra("NODE", node).putExtra("DTYPE", NodeDetails.newGroupData.getDtype())));

        ((TextView) view.findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) view.findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()) + "");

        // The scheduler gets the "UUID" argument as it was passed in, along with this node.
        view.findViewById(R.id.schedulerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SchedularNodeListActivity.class);
                intent.putExtra("UUID", getArguments().getString("UUID"));
                intent.putExtra("NODE", node);
                startActivity(intent);
            }
        });
    }
}

package in.org.garnoria.slbus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.common.curtain_constants;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.webservice.DaliAcCommandTask;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.ui.NodeDetails;
import in.org.garnoria.slbus.ui.SchedularNodeListActivity;


/**
 * Shows a curtain motor node: open, close and stop, and the motor's run duration and reversal
 * delay. The two settings share the node's configuration byte: duration index in bits 0-5
 * ({@link curtain_constants#durationNames}), delay index in bits 6-7
 * ({@link curtain_constants#delayNames}).
 */
public class NodeCurtainDetailsFragment extends Fragment {

    private View view;
    private Node node;

    public NodeCurtainDetailsFragment() {
        // Required empty public constructor
    }

    public static NodeCurtainDetailsFragment newInstance() {
        NodeCurtainDetailsFragment fragment = new NodeCurtainDetailsFragment();
        return fragment;
    }

    /**
     * Packs a duration index 0-63 and a delay index 0-3 into one byte; indexes out of range are
     * cut to their bits.
     */
    private static int getDevCfg(int durationIndex, int delayIndex) {
        return ((delayIndex & 0x03) << 6) | (durationIndex & 0x3F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_node_curtain_details, container, false);
        node = (Node) getArguments().getSerializable("NODE_DETAILS");
        initButtonClickListiner();
        showState();
        // The settings are not part of the group status, so they are read from the device.
        sendDevCfg("\"?\"");
        return view;
    }

    private void showState() {
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource("ON".equals(node.getNodeState())
                ? R.drawable.curtain_on_screen3_v2 : R.drawable.curtain_off_screen3_v2);
        ((TextView) view.findViewById(R.id.durationValue)).setText(curtain_constants.durationNames[node.getDevCfg() & 0x3F]);
        ((TextView) view.findViewById(R.id.delayValue)).setText(curtain_constants.delayNames[(node.getDevCfg() >> 6) & 0x03]);
    }

    /**
     * Sends {"ninfo":{"nk":key,"devcfg":value}}, where value "?" only asks. The reply, bare or in
     * the cloud's "data", carries the byte the node holds; other replies leave the view as it is.
     */
    private void sendDevCfg(String value) {
        String postText = "{\"ninfo\":{\"nk\":" + node.getNodeKey() + ",\"devcfg\":" + value + "}}";
        new DaliAcCommandTask(postText, new CallBack() {
            @Override
            public void onCallback(Object o, String s) {
                try {
                    node.setDevCfg(BusCom.deviceReply(s).getJSONObject("ninfo").getInt("devcfg"));
                    showState();
                } catch (Exception ignored) {
                }
            }
        }, getActivity(), AppSettingsSmartLiving.getDeviceIpAddress()).execute();
    }

    private void initButtonClickListiner() {
        view.findViewById(R.id.openBtn).setOnClickListener(v ->
                new BusCom(getActivity(), AppSettingsSmartLiving.getUuid())
                        .setOnNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                            @Override
                            public void onCallback(Object o, String s) {
                                node.setNodeState("ON");
                                node.setNodeLevel(254);
                                showState();
                            }
                        }));
        view.findViewById(R.id.closeBtn).setOnClickListener(v ->
                new BusCom(getActivity(), AppSettingsSmartLiving.getUuid())
                        .setOffNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                            @Override
                            public void onCallback(Object o, String s) {
                                node.setNodeState("OFF");
                                node.setNodeLevel(0);
                                showState();
                            }
                        }));
        // A direct level of 255 (DALI MASK) changes no level and stops a running move.
        view.findViewById(R.id.stopBtn).setOnClickListener(v ->
                new BusCom(getActivity(), AppSettingsSmartLiving.getUuid())
                        .setNodeLevel(node.getNodeKey() * 2, 255, AppSettingsSmartLiving.getDeviceIpAddress(), null));

        view.findViewById(R.id.durationValue).setOnClickListener(v ->
                DialogUtils.singleChoice("Duration", curtain_constants.durationNames, node.getDevCfg() & 0x3F,
                        (item, which) -> sendDevCfg("" + getDevCfg(which, node.getDevCfg() >> 6))).show());
        view.findViewById(R.id.delayValue).setOnClickListener(v ->
                DialogUtils.singleChoice("Delay", curtain_constants.delayNames, (node.getDevCfg() >> 6) & 0x03,
                        (item, which) -> sendDevCfg("" + getDevCfg(node.getDevCfg(), which))).show());

        ((TextView) view.findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) view.findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()) + "");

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

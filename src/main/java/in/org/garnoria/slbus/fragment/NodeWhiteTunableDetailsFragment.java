/*
 * Shows a white-tunable node's name and type, opens the level and colour picker or the scheduler
 * when tapped, and draws its on/off image. onCreateView only fills the text and wires the taps;
 * the image is set in onResume. onResume runs after onCreateView and again whenever the picker or
 * scheduler activity closes, so the image follows the node's state at each return.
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

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.WhiteTunnableActivity;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.ui.NodeDetails;
import in.org.garnoria.slbus.ui.SchedularNodeListActivity;

/**
 * Shows a white-tunable node; its image opens WhiteTunnableActivity, which sets the level and the
 * colour temperature.
 */
public class NodeWhiteTunableDetailsFragment extends Fragment {

    /**
     * Kept so that onResume, which runs after onCreateView has returned, can reach the image view.
     */
    private View view;
    private Node node;

    public NodeWhiteTunableDetailsFragment() {
        // Required empty public constructor
    }

    public static NodeWhiteTunableDetailsFragment newInstance() {
        NodeWhiteTunableDetailsFragment fragment = new NodeWhiteTunableDetailsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_node_white_tunable_details, container, false);
        // This node object is the one that onResume reads and that both intents carry.
        node = (Node) getArguments().getSerializable("NODE_DETAILS");
        ((TextView) view.findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) view.findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()) + "");

        view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WhiteTunnableActivity.class);
                intent.putExtra("NODE_DETAILS", node);
                // The picker gets the device IP from the settings, while the scheduler gets the
                // UUID from the arguments.
                intent.putExtra("IP_ADDRESS", AppSettingsSmartLiving.getDeviceIpAddress());
                // The picker's Set and Disable buttons only serve callers that expect a result.
                intent.putExtra("DO_NOT_SHOW_BTN", true);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.schedulerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SchedularNodeListActivity.class);
                intent.putExtra("UUID", getArguments().getString("UUID"));
                intent.putExtra("NODE", node);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // The superclass call comes first, as the fragment lifecycle requires; only the exact
        // state "ON" then gives the on image.
        super.onResume();
        // The picker may have changed the state of its copy of the node; the shared node follows
        // the device's status updates.
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource("ON".equals(node.getNodeState())
                ? R.drawable.wtc_led_module_on : R.drawable.wtc_led_module_off);
    }
}

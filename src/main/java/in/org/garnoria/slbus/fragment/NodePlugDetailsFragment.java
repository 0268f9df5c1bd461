/*
 * Shows one plug node from the arguments as an on/off image, switches it on each tap, and opens
 * its scheduler. onCreateView reads the node, wires the listeners and draws the image. A tap sends
 * either on or off through BusCom, depending on the node's last known state, using the device IP
 * from the settings. The BusCom callback then updates the node's state and level and redraws the
 * image. Every handler shares the node field, so the state a callback writes is what the next tap
 * reads.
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

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.ui.NodeDetails;
import in.org.garnoria.slbus.ui.SchedularNodeListActivity;

/**
 * Shows a plug node as one on/off image and sends on or off commands to the device.
 */
public class NodePlugDetailsFragment extends Fragment {

    /**
     * Kept so the BusCom callbacks can redraw the image after onCreateView has returned.
     */
    private View view;
    /**
     * The one node object that the image, the taps and the scheduler intent all read; the
     * callbacks change it in place.
     */
    private Node node;

    public NodePlugDetailsFragment() {
        // Required empty public constructor
    }

    public static NodePlugDetailsFragment newInstance() {
        NodePlugDetailsFragment fragment = new NodePlugDetailsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_node_plug_details, container, false);
        node = (Node) getArguments().getSerializable("NODE_DETAILS");
        initButtonClickListiner();
        showState();
        return view;
    }

    /**
     * Only the exact text "ON" shows the on image; null, "OFF" or any other text shows off.
     */
    private void showState() {
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource("ON".equals(node.getNodeState())
                ? R.drawable.plug_button_on : R.drawable.plug_button_off);
    }

    private void initButtonClickListiner() {
        view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new BusCom is made on every tap, with the uuid currently held in the settings.
                BusCom busCom = new BusCom(getActivity(), AppSettingsSmartLiving.getUuid());
                // The command depends on the state the app last knew, not on a fresh query: a node
                // whose state is null or unknown is sent on.
                if ("ON".equals(node.getNodeState())) {
                    busCom.setOffNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object o, String s) {
                            // The reply string s is not read; the node is marked off with level 0
                            // as soon as the callback runs.
                            node.setNodeState("OFF");
                            node.setNodeLevel(0);
                            showState();
                        }
                    });
                } else {
                    busCom.setOnNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object o, String s) {
                            node.setNodeState("ON");
                            // 254 is the top of the 0-254 level range, so after switching on the
                            // node reads as fully on.
                            node.setNodeLevel(254);
                            showState();
                        }
                    });
                }
            }
        });
        ((TextView) view.findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) view.findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()) + "");

        view.findViewById(R.id.schedulerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SchedularNodeListActivity.class);
                // The UUID comes from this fragment's arguments, not from the settings the
                // commands use.
                intent.putExtra("UUID", getArguments().getString("UUID"));
                // The node is passed as it stands now, so any state set by an earlier callback
                // goes along with it.
                intent.putExtra("NODE", node);
                startActivity(intent);
            }
        });
    }
}

/*
 * Draws a water level node once from its arguments: an on/off image from its state, and its level
 * as a percent in both a text and a progress bar. Nothing here sends a command or redraws later.
 * The only action opens the scheduler for the node, using the UUID from the arguments.
 */
package in.org.garnoria.slbus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.ui.NodeDetails;
import in.org.garnoria.slbus.ui.SchedularNodeListActivity;

/**
 * Shows the tank level a water level controller node reports, as a percent of the 0-254 level.
 * NodeDetails builds it anew on every status update, so it only shows its arguments.
 */
public class NodeWaterLevelDetailsFragment extends Fragment {

    private View view;
    /**
     * Kept in a field so the scheduler listener can pass it on after onCreateView returns.
     */
    private Node node;

    public NodeWaterLevelDetailsFragment() {
        // Required empty public constructor
    }

    public static NodeWaterLevelDetailsFragment newInstance() {
        NodeWaterLevelDetailsFragment fragment = new NodeWaterLevelDetailsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_node_water_level_details, container, false);
        node = (Node) getArguments().getSerializable("NODE_DETAILS");
        // One percent value feeds both the text and the bar, so they always show the same figure;
        // the "%d%%" format turns 50 into "50%".
        int percent = NodeDimmableSwtichDetailsFragment.percentOfLevel(node.getNodeLevel());
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource("ON".equals(node.getNodeState())
                ? R.drawable.water_level_btn_on : R.drawable.water_level_btn_off);
        ((TextView) view.findViewById(R.id.dimPercent)).setText(String.format("%d%%", percent));
        ((ProgressBar) view.findViewById(R.id.progressBar)).setProgress(percent);
        ((TextView) view.findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) view.findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()) + "");

        view.findViewById(R.id.schedulerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SchedularNodeListActivity.class);
                // The UUID is read from the arguments when the view is tapped, not when it is
                // created.
                intent.putExtra("UUID", getArguments().getString("UUID"));
                intent.putExtra("NODE", node);
                startActivity(intent);
            }
        });
        return view;
    }
}

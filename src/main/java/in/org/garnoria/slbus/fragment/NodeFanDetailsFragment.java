package in.org.garnoria.slbus.fragment;

import in.org.garnoria.slbus.R;

/**
 * Shows a fan controller node: on/off and the speed as a 0-100 % level, sent like a dimmer's.
 */
public class NodeFanDetailsFragment extends NodeDimmableSwtichDetailsFragment {

    public NodeFanDetailsFragment() {
        // Required empty public constructor
    }

    public static NodeFanDetailsFragment newInstance() {
        NodeFanDetailsFragment fragment = new NodeFanDetailsFragment();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_node_fan_details;
    }

    @Override
    protected int getImage(int percent) {
        return percent > 0 ? R.drawable.fan_on_screen3_v2 : R.drawable.fan_off_screen3_v2;
    }
}

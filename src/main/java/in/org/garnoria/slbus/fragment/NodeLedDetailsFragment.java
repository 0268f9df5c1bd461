package in.org.garnoria.slbus.fragment;

import in.org.garnoria.slbus.R;

/**
 * Shows a DALI LED module node: on/off and a 0-100 % level, sent like a dimmer's.
 */
public class NodeLedDetailsFragment extends NodeDimmableSwtichDetailsFragment {

    public NodeLedDetailsFragment() {
        // Required empty public constructor
    }

    public static NodeLedDetailsFragment newInstance() {
        NodeLedDetailsFragment fragment = new NodeLedDetailsFragment();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_node_led_details;
    }

    @Override
    protected int getImage(int percent) {
        return percent > 0 ? R.drawable.node_led_module_on : R.drawable.node_led_module_off;
    }
}

/*
 * Shows a dimmable node as a level bar, a percent label and an image, starting from the state in
 * the "NODE_DETAILS" argument. Dragging the bar updates only the label; on release the percent is
 * turned into a DALI level and sent. Tapping the image toggles the node between off (level 0) and
 * full (level 254). The node and the view change only in the callbacks, after BusCom reports back.
 * Subclasses swap getLayoutId and getImage, so their layout must contain every view id this class
 * looks up.
 */
package in.org.garnoria.slbus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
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
 * Shows a dimmable node: an on/off image and a 0-100 % level bar, sent to the device as a direct
 * DALI level 0-254. The fan and LED module fragments reuse it with their own layout and images.
 */
public class NodeDimmableSwtichDetailsFragment extends Fragment {

    /**
     * These fields are protected so subclasses can read the inflated view and the node.
     */
    protected View view;
    protected Node node;

    public NodeDimmableSwtichDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * The caller must set the "NODE_DETAILS" and "UUID" arguments, which onCreateView and the
     * scheduler button read.
     */
    public static NodeDimmableSwtichDetailsFragment newInstance() {
        NodeDimmableSwtichDetailsFragment fragment = new NodeDimmableSwtichDetailsFragment();
        return fragment;
    }

    /**
     * Percent of a 0-254 level with integer division: 254 gives 100, 127 gives 50.
     */
    public static int percentOfLevel(int level) {
        // The result is truncated, for example level 200 gives 78 (20000 / 254 = 78.7). Levels
        // above 254 give more than 100.
        return level * 100 / 254;
    }

    /**
     * DALI level of a percent with integer division: 100 gives 254, 50 gives 127.
     */
    private static int levelOfPercent(int percent) {
        // The round trip can lose a step: 33 % gives level 83 (8382 / 100), and level 83 reads
        // back as 32 %.
        return percent * 254 / 100;
    }

    protected int getLayoutId() {
        return R.layout.fragment_node_dimmable_switch_details;
    }

    /**
     * Picks a bulb image in bands of ten percent, as the switch fragment's leftover does; 0 or 1
     * gives bulb10.
     */
    protected int getImage(int percent) {
        // There are eleven entries, indexed 0-10; bulb9 fills both index 1 and index 2.
        int[] bulbs = {R.drawable.bulb10, R.drawable.bulb9, R.drawable.bulb9, R.drawable.bulb8,
                R.drawable.bulb7, R.drawable.bulb6, R.drawable.bulb5, R.drawable.bulb4,
                R.drawable.bulb3, R.drawable.bulb2, R.drawable.bulb1};
        // (percent + 9) / 10 maps 2-100 to 1-10. For example, 45 gives index 5 (bulb6) and 100
        // gives index 10 (bulb1); a percent above 100 would index past the end.
        return percent <= 1 ? R.drawable.bulb10 : bulbs[(percent + 9) / 10];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId is overridable, which lets the subclasses inflate their own layout here.
        view = inflater.inflate(getLayoutId(), container, false);
        node = (Node) getArguments().getSerializable("NODE_DETAILS");
        // An OFF node shows 0 % whatever level it last reported.
        showLevel("ON".equals(node.getNodeState()) ? node.getNodeLevel() : 0);
        // The listeners are attached after the first draw, so the initial setProgress does not
        // reach onProgressChanged.
        initButtonClickListiner();
        return view;
    }

    /**
     * Takes a DALI level, not a percent, and sets the bar, the label and the image from its
     * percent.
     */
    private void showLevel(int level) {
        int percent = percentOfLevel(level);
        ((SeekBar) view.findViewById(R.id.seekBar)).setProgress(percent);
        ((TextView) view.findViewById(R.id.dimPercent)).setText(String.format("%d%%", percent));
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource(getImage(percent));
    }

    private void initButtonClickListiner() {
        ((SeekBar) view.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only the label follows the bar. This also runs for setProgress from showLevel,
            // because fromUser is not checked.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) view.findViewById(R.id.dimPercent)).setText(String.format("%d%%", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's percent becomes a DALI level, for example 50 % becomes 127.
                int level = levelOfPercent(seekBar.getProgress());
                BusCom busCom = new BusCom(getActivity(), AppSettingsSmartLiving.getUuid());
                // key*2 addresses the node's direct level, as WhiteTunnableActivity does.
                busCom.setNodeLevel(node.getNodeKey() * 2, level, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                    @Override
                    public void onCallback(Object o, String s) {
                        // Until this callback runs, the bar shows the user's position while the
                        // node keeps its old level.
                        node.setNodeLevel(level);
                        // Releasing the bar at 0 % sends level 0 and marks the node OFF; any
                        // higher level marks it ON.
                        node.setNodeState(level > 0 ? "ON" : "OFF");
                        showLevel(level);
                    }
                });
            }
        });
        view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusCom busCom = new BusCom(getActivity(), AppSettingsSmartLiving.getUuid());
                // The toggle goes by the stored state, not by the bar's position.
                if ("ON".equals(node.getNodeState())) {
                    busCom.setOffNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object o, String s) {
                            node.setNodeState("OFF");
                            node.setNodeLevel(0);
                            showLevel(0);
                        }
                    });
                } else {
                    busCom.setOnNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object o, String s) {
                            node.setNodeState("ON");
                            // 254 is the top level percentOfLevel maps to 100 %, so turning on
                            // shows a full bar.
                            node.setNodeLevel(254);
                            showLevel(254);
                        }
                    });
                }
            }
        });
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

/*
 * Shows a switch node's name and type with two images that act as on and off buttons. Each button
 * sends a command through BusCom and, once the device answers, updates the node's state and level
 * and swaps the pair of images. The node comes from the fragment arguments and is changed in place
 * by those callbacks. A scheduler link opens the schedule screen with the node and the UUID
 * argument, and a helper maps a seek bar percentage to one of ten bulb pictures.
 */
package in.org.garnoria.slbus.fragment;

import android.content.Intent;
import android.content.res.Configuration;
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

public class NodeSwitchDetailsFragment extends Fragment {


    private View view;
    private Node node;

    public NodeSwitchDetailsFragment() {
        // Required empty public constructor
    }

    public static NodeSwitchDetailsFragment newInstance() {
        NodeSwitchDetailsFragment fragment = new NodeSwitchDetailsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_node_switch_details, container, false);
        // newInstance sets no arguments, so the caller must supply a Node under NODE_DETAILS and
        // may also supply UUID.
        node = (Node) getArguments().getSerializable("NODE_DETAILS");
        initButtonClickListiner();
        // The initial images follow the node state. Any value other than ON, including null, shows
        // the off pair.
        if ("ON".equals(node.getNodeState())) {
            ((ImageView) view.findViewById(R.id.imageViewUp)).setImageResource(R.drawable.switch_on_up);
            ((ImageView) view.findViewById(R.id.imageViewDown)).setImageResource(R.drawable.switch_off_down);
        } else {
            ((ImageView) view.findViewById(R.id.imageViewUp)).setImageResource(R.drawable.switch_off_up);
            ((ImageView) view.findViewById(R.id.imageViewDown)).setImageResource(R.drawable.switch_on_down);
        }
        return view;
    }

    private void initButtonClickListiner() {
        // Converts the 0 to 254 node level to a percentage with integer division. For example, 127
        // becomes 50 and 254 becomes 100.
        int level = node.getNodeLevel() * 100 / 254;
        view.findViewById(R.id.imageViewUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BusCom busCom = new BusCom(getActivity(), AppSettingsSmartLiving.getUuid());
                busCom.setOnNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                    @Override
                    public void onCallback(Object o, String s) {
                        node.setNodeState("ON");
                        // Switching on sets the full level of 254, and switching off sets 0, the
                        // two ends of the scale converted above.
                        node.setNodeLevel(254);
                        ((ImageView) view.findViewById(R.id.imageViewUp)).setImageResource(R.drawable.switch_on_up);
                        ((ImageView) view.findViewById(R.id.imageViewDown)).setImageResource(R.drawable.switch_off_down);

                    }
                });
            }
        });
        // The down image always sends off, whatever the current state. The images are swapped only
        // after the device answers.
        view.findViewById(R.id.imageViewDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusCom busCom = new BusCom(getActivity(), AppSettingsSmartLiving.getUuid());
                busCom.setOffNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                    @Override
                    public void onCallback(Object o, String s) {
                        node.setNodeState("OFF");
                        node.setNodeLevel(0);
                        ((ImageView) view.findViewById(R.id.imageViewUp)).setImageResource(R.drawable.switch_off_up);
                        ((ImageView) view.findViewById(R.id.imageViewDown)).setImageResource(R.drawable.switch_on_down);
                    }
                });
            }
        });
        ((TextView) view.findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) view.findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()) + "");

        view.findViewById(R.id.schedulerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SchedularNodeListActivity.class);
                // UUID is read from this fragment's arguments at click time. If that key is
                // absent, the extra is null.
                intent.putExtra("UUID", getArguments().getString("UUID"));
                intent.putExtra("NODE", node);
                startActivity(intent);
            }
        });

    }

    /**
     * Picks a bulb image from the seek bar progress in bands of ten. Above 90 gives bulb1, 85
     * gives bulb2, 25 gives bulb8, 2 to 20 give bulb9, and 0 or 1 give bulb10.
     */
    private void changeImagesOfDswBulb(SeekBar seekBar) {
        if (seekBar.getProgress() > 90) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb1);
        } else if (seekBar.getProgress() > 80 && seekBar.getProgress() <= 90) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb2);
        } else if (seekBar.getProgress() > 70 && seekBar.getProgress() <= 80) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb3);
        } else if (seekBar.getProgress() > 60 && seekBar.getProgress() <= 70) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb4);
        } else if (seekBar.getProgress() > 50 && seekBar.getProgress() <= 60) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb5);
        } else if (seekBar.getProgress() > 40 && seekBar.getProgress() <= 50) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb6);
        } else if (seekBar.getProgress() > 30 && seekBar.getProgress() <= 40) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb7);
        } else if (seekBar.getProgress() > 20 && seekBar.getProgress() <= 30) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb8);
        } else if (seekBar.getProgress() > 1 && seekBar.getProgress() <= 20) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb9);
        } else {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.bulb10);
        }
    }

    /**
     * These three overrides only delegate to the superclass and add no behaviour.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}

/*
 * Shows one colour light node's name and type, lets the user pick a hue with a colour picker and a
 * brightness with a seek bar, and sends the result to the device through BusCom. The node arrives
 * as a fragment argument and is kept in a field that the listeners and callbacks change in place.
 * On resume, if the node is ON, the current red, green and blue levels are read back from the
 * device and pushed into both the picker and the power button's background. Releasing the picker
 * and releasing the seek bar both go through updateNodeColor, which caps each channel and sends
 * the colour.
 */
package in.org.garnoria.slbus.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.ColorPicker;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.ui.NodeDetails;
import in.org.garnoria.slbus.ui.SchedularNodeListActivity;
import in.org.garnoria.slbusdsc.main.DaliphyPkt;
import in.org.garnoria.slbusdsc.main.SLBusDsc;

import java.util.List;

import org.json.JSONObject;

public class NodeRGBDetailsFragment extends Fragment {

    private View view;
    private Node node;
    /**
     * Static, so every instance of this fragment shares the last brightness chosen, and the seek
     * bar starts at that position the next time the view is built. The value is read as seek bar
     * progress and divided by 100 to form the HSV value.
     */
    private static int lastLevel;
    private ColorPicker colorPicker;
    private SeekBar colorLevel;
    private ImageButton setColor;

    public NodeRGBDetailsFragment() {
        // Required empty public constructor
    }

    public static NodeRGBDetailsFragment newInstance() {
        NodeRGBDetailsFragment fragment = new NodeRGBDetailsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        view = layoutInflater.inflate(R.layout.fragment_node_rgb_details, viewGroup, false);
        // newInstance sets no arguments, so the caller must attach a bundle holding a Serializable
        // Node under NODE_DETAILS before the view is created.
        node = (Node) getArguments().getSerializable("NODE_DETAILS");
        // This must run first because it assigns colorPicker and setColor, which the next two
        // lines use.
        initButtonClickListener();
        int color = Color.rgb(node.getColorRed(), node.getColorGreen(), node.getColorBlue());
        colorPicker.setColor(color);
        setColor.setBackgroundColor(color);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device is queried only when the node is marked ON. Otherwise the colour taken from
        // the arguments stays on screen.
        if (node.getNodeState().equals("ON")) {
            BusCom busCom = new BusCom(getActivity(), AppSettings.getUuid());
            busCom.getRgbCurrentLevel(node, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                @Override
                public void onCallback(Object o, String s) {
                    try {
                        JSONObject data = new JSONObject(s);
                        // A response may wrap its payload as a JSON string under data. Unwrapping
                        // it lets dlpkt be found in either shape.
                        if (data.has("data")) {
                            data = new JSONObject(data.getString("data"));
                        }
                        if (data.has("dlpkt")) {
                            String ans = data.getJSONObject("dlpkt").getString("ans");
                            SLBusDsc slBusDsc = new SLBusDsc();
                            List<DaliphyPkt> daliphyPkts = slBusDsc.decodePkt(ans);
                            // Each channel defaults to 0. A null or empty packet list therefore
                            // sets the node to black, and a list of, say, 7 packets fills red and
                            // green but leaves blue at 0.
                            int red = 0, green = 0, blue = 0;
                            if (daliphyPkts != null && daliphyPkts.size() > 0) {
                                // red, green and blue answers sit at packets 3, 6 and 9
                                int count = 0;
                                for (DaliphyPkt pkt : daliphyPkts) {
                                    if (count == 3) {
                                        red = pkt.getAns();
                                    } else if (count == 6) {
                                        green = pkt.getAns();
                                    } else if (count == 9) {
                                        blue = pkt.getAns();
                                    }
                                    count++;
                                }
                            }
                            // The node is updated in place, so later commands and the scheduler
                            // screen see the read-back colour.
                            node.setColorRed(red);
                            node.setColorGreen(green);
                            node.setColorBlue(blue);
                            int color = Color.rgb(node.getColorRed(), node.getColorGreen(), node.getColorBlue());
                            setColor.setBackgroundColor(color);
                            colorPicker.setColor(color);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    private void updateButtonImage() {
        if (node.getNodeState().equals("ON")) {
            setColor.setImageResource(R.drawable.power_button_on_s1_v1);
        } else {
            setColor.setImageResource(R.drawable.power_button_off_s1_v1);
        }
    }

    /**
     * Each channel is capped at 254 before sending, so pure white (255, 255, 255) goes out as 254,
     * 254, 254. The callback still paints the button with the uncapped colour and redraws its icon
     * from the node state.
     */
    private void updateNodeColor(final int color) {
        BusCom busCom = new BusCom(getActivity(), AppSettingsSmartLiving.getUuid());
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        if (red > 254) red = 254;
        if (green > 254) green = 254;
        if (blue > 254) blue = 254;
        busCom.setRgbColorForSmartLiving(node, AppSettingsSmartLiving.getDeviceIpAddress(), red, green, blue, new CallBack() {
            @Override
            public void onCallback(Object o, String s) {
                setColor.setBackgroundColor(color);
                updateButtonImage();
            }
        });
    }

    /**
     * Binds the labels and wires the seek bar, power button, picker and scheduler link. The seek
     * bar listener reads colorPicker only on touch release, by which time it has been assigned
     * further down.
     */
    private void initButtonClickListener() {
        ((TextView) view.findViewById(R.id.nameValue)).setText(node.getNodeName() + "");
        ((TextView) view.findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()) + "");
        colorLevel = view.findViewById(R.id.colorLevel);
        colorLevel.setProgress(lastLevel);
        colorLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lastLevel = seekBar.getProgress();
                // Raising brightness above 0 on an OFF node marks it ON locally. Lowering it to 0
                // does not mark it OFF.
                if (node.getNodeState().equals("OFF") && lastLevel > 0) {
                    node.setNodeState("ON");
                }
                float[] hsv = colorPicker.getColorHSV();
                // Replaces the picker's brightness with the seek bar value and keeps its hue and
                // saturation. For example, progress 75 gives an HSV value of 0.75.
                hsv[2] = (float) seekBar.getProgress() / 100;
                updateNodeColor(Color.HSVToColor(hsv));
            }
        });
        colorPicker = view.findViewById(R.id.colorPicker);
        setColor = view.findViewById(R.id.setColor);
        updateButtonImage();
        setColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusCom busCom = new BusCom(getActivity(), AppSettingsSmartLiving.getUuid());
                // Toggles power. The node state and icon change only once the device callback
                // fires.
                if (node.getNodeState().equals("OFF")) {
                    busCom.setOnNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object o, String s) {
                            node.setNodeState("ON");
                            updateButtonImage();
                        }
                    });
                } else {
                    busCom.setOffNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object o, String s) {
                            node.setNodeState("OFF");
                            updateButtonImage();
                        }
                    });
                }
            }
        });
        colorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A command is sent only when the finger lifts, so a whole drag produces one
                // command. Returning false lets the picker still handle the event itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float[] hsv = colorPicker.getColorHSV();
                    hsv[2] = (float) colorLevel.getProgress() / 100;
                    updateNodeColor(Color.HSVToColor(hsv));
                }
                return false;
            }
        });
        view.findViewById(R.id.schedulerView).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SchedularNodeListActivity.class);
            // Passes the node as a Serializable extra, carrying any colour or state changed on
            // this screen.
            intent.putExtra("NODE", node);
            startActivity(intent);
        });
    }
}

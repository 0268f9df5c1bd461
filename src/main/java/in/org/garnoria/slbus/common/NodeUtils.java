package in.org.garnoria.slbus.common;

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;

public class NodeUtils {

    /**
     * Firmware-aware variant. It replaces the generic image with the LED module image only when
     * the firmware is new and the type is not -1.
     */
    public static int getNodeImage(Node node, String firmwareVersion) {
        int image = getNodeImage(node);
        if(image == R.drawable.undefined_button_off_v3
                && Utils.isNewFirmware(firmwareVersion)
                && node.getNodeType() != -1) {
            return node.getNodeState().equals("ON") ? R.drawable.node_led_module_on
                    : R.drawable.node_led_module_off;
        }
        return image;
    }
    /**
     * Maps a node type code to its on or off drawable. The node state must be non-null, since
     * equals is called on it.
     */
    public static int getNodeImage(Node node) {
        boolean isOn = node.getNodeState().equals("ON");
        switch (node.getNodeType()) {
            case 100:
                return isOn ? R.drawable.switch_on_screen3_v2
                        : R.drawable.switch_off_screen3_v2;
            case 101:
                return isOn ? R.drawable.bulb_on_screen3_v2
                        : R.drawable.bulb_off_screen3_v2;
            case 102:
                return isOn ? R.drawable.fan_on_screen3_v2
                        : R.drawable.fan_off_screen3_v2;
            // Types 105 and 201 share the IR blaster images.
            case 105:
            case 201:
                return isOn ? R.drawable.on_ir_blaster_screen3_v2
                        : R.drawable.off_ir_blaster_screen3_v2;
            // Type 8 is refined by its sub-type: RGB, then WCT, otherwise the generic LED module.
            // A null sub-type falls through to the generic image.
            case 8:
                return Node.NodeType8Type.RGB.equals(node.getNodeType8Type()) ?
                        isOn ? R.drawable.rgb_led_module_on : R.drawable.rgb_led_module_off
                        : Node.NodeType8Type.WCT.equals(node.getNodeType8Type()) ?
                        isOn ? R.drawable.wtc_led_module_on : R.drawable.wtc_led_module_off
                        : isOn ? R.drawable.node_led_module_on : R.drawable.node_led_module_off;
            case 103:
                return isOn ? R.drawable.curtain_on_screen3_v2
                        : R.drawable.curtain_off_screen3_v2;
            case 107:
                return isOn ? R.drawable.plug_button_on
                        : R.drawable.plug_button_off;
            case 106:
                return isOn ? R.drawable.air_condition_button_on
                        : R.drawable.air_condition_button_off;
            case 104:
                return isOn ? R.drawable.on_door
                        : R.drawable.off_door;
            case 6:
                return isOn ? R.drawable.node_led_module_on
                        : R.drawable.node_led_module_off;
            case 108:
                return isOn ? R.drawable.water_level_btn_on
                        : R.drawable.water_level_btn_off;
            // Unknown types always get the off-style image, whatever the state.
            default:
                return R.drawable.undefined_button_off_v3;
        }
    }
}

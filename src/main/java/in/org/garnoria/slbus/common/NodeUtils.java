/*
 * Maps a node to the drawable for its device icon, choosing by node type and by whether its state
 * is exactly "ON". The one-argument overload holds the type table. The firmware-aware overload
 * calls it and replaces only the undefined fallback with the generic LED module icon.
 */
package in.org.garnoria.slbus.common;

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppConstrants;

public class NodeUtils {

    public static int getNodeImage(Node node, String firmwareVersion) {
        int image = getNodeImage(node);
        // The undefined image comes only from the default branch, so this fires for an unlisted
        // type other than -1 when Utils.isNewFirmware accepts the version. For example, such a
        // node that is ON gets node_led_module_on.
        if(image == R.drawable.undefined_button_off_v3
                && Utils.isNewFirmware(firmwareVersion)
                && node.getNodeType() != -1) {
            return node.getNodeState().equals("ON") ? R.drawable.node_led_module_on
                    : R.drawable.node_led_module_off;
        }
        return image;
    }
    public static int getNodeImage(Node node) {
        // Any state other than exactly "ON" selects the off image.
        boolean isOn = node.getNodeState().equals("ON");
        switch (node.getNodeType()) {
            case AppConstrants.DALI_SLSW:
                return isOn ? R.drawable.switch_on_screen3_v2
                        : R.drawable.switch_off_screen3_v2;
            case AppConstrants.DALI_SLDSW:
                return isOn ? R.drawable.bulb_on_screen3_v2
                        : R.drawable.bulb_off_screen3_v2;
            case AppConstrants.DALI_SLFANC:
                return isOn ? R.drawable.fan_on_screen3_v2
                        : R.drawable.fan_off_screen3_v2;
            case AppConstrants.DALI_SLIRB:
            case AppConstrants.DALI_SLIRC:
                return isOn ? R.drawable.on_ir_blaster_screen3_v2
                        : R.drawable.off_ir_blaster_screen3_v2;
            case AppConstrants.DALI_SLRGBC:
                // The RGB controller type splits on its subtype: RGB and WCT get their own icons,
                // and any other subtype, including null, falls back to the generic LED module
                // icon. Because the constant is the receiver of equals, a null subtype does not
                // throw.
                return Node.NodeType8Type.RGB.equals(node.getNodeType8Type()) ?
                        isOn ? R.drawable.rgb_led_module_on : R.drawable.rgb_led_module_off
                        : Node.NodeType8Type.WCT.equals(node.getNodeType8Type()) ?
                        isOn ? R.drawable.wtc_led_module_on : R.drawable.wtc_led_module_off
                        : isOn ? R.drawable.node_led_module_on : R.drawable.node_led_module_off;
            case AppConstrants.DALI_SLCMC:
                return isOn ? R.drawable.curtain_on_screen3_v2
                        : R.drawable.curtain_off_screen3_v2;
            case AppConstrants.DALI_SLPLUG:
                return isOn ? R.drawable.plug_button_on
                        : R.drawable.plug_button_off;
            case AppConstrants.DALI_SLAIRC:
                return isOn ? R.drawable.air_condition_button_on
                        : R.drawable.air_condition_button_off;
            case AppConstrants.DALI_SLDLC:
                return isOn ? R.drawable.on_door
                        : R.drawable.off_door;
            case AppConstrants.DALI_SLLEDM:
                return isOn ? R.drawable.node_led_module_on
                        : R.drawable.node_led_module_off;
            case AppConstrants.DALI_SLWLC:
                return isOn ? R.drawable.water_level_btn_on
                        : R.drawable.water_level_btn_off;
            default:
                // The undefined icon ignores state, and the firmware overload checks for exactly
                // this value.
                return R.drawable.undefined_button_off_v3;
        }
    }
}

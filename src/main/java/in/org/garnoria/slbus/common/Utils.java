/*
 * Keeps the in-memory node states of user apps in step with bus readings, and checks firmware
 * strings. updateUserAppNodeStatus walks the group data shared through
 * GroupsSelectionFragment.finalGroupData. It finds the node by app UUID and node key and writes
 * its level, ON/OFF state and error flag in place. For SLRGBC nodes it hands off to
 * updateType8NodeData instead of writing the level. That method sends an asynchronous bus query
 * and decodes the answer packets inside the callback, so the Node's colour fields change only
 * after the caller has returned.
 */
package in.org.garnoria.slbus.common;

import android.util.Log;

import com.garnoria.apps.core.Idm;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbusdsc.main.DaliphyPkt;
import in.org.garnoria.slbusdsc.main.SLBusDsc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static String TAG = "Utils";

    /**
     * Parses the text after the last dot as an int and compares it with
     * NEW_FIRMWARE_FOR_NODE_ABSENT; e.g. "1.2.345" yields 345. A non-numeric suffix makes parseInt
     * throw NumberFormatException, and a null argument throws on equals.
     */
    public static boolean isNewFirmware(String firmware) {
        // This exact string returns false before any parsing is tried.
        if (firmware.equals("0.0.00000000")) {
            return false;
        }
        String date = firmware.substring(firmware.lastIndexOf('.') + 1);
        return Integer.parseInt(date) >= Integer.parseInt(AppConstrants.NEW_FIRMWARE_FOR_NODE_ABSENT);
    }

    /**
     * Returns without effect when the shared data or its value is null, or when no app UUID and
     * node key match. Every matching app entry in every list is visited, but within one group only
     * the first node with the key is updated because of the break below.
     */
    public static void updateUserAppNodeStatus(int nodeKey, int nodeLevel, String userAppUUID, String ipAddress) {

        if (GroupsSelectionFragment.finalGroupData != null && GroupsSelectionFragment.finalGroupData.getValue() != null) {
            List<ArrayList<GroupData>> allUserApps = GroupsSelectionFragment.finalGroupData.getValue();
            for (ArrayList<GroupData> userApps : allUserApps) {
                for (GroupData userApp : userApps) {
                    if (userApp.getUuid().equals(userAppUUID)) {
                        // Entries without a group are skipped rather than dereferenced.
                        if (userApp.getGroup() != null) {
                            List<Node> nodes = userApp.getGroup().getNodeList();
                            for (Node node : nodes) {
                                if (node.getNodeKey() == nodeKey) {
                                    switch (node.getNodeType()) {
                                        case AppConstrants.DALI_SLLEDM:
                                        case AppConstrants.DALI_SLRGBC:
                                        case AppConstrants.DALI_SLDSW:
                                        case AppConstrants.DALI_SLFANC:
                                        case AppConstrants.DALI_SLCMC:
                                            // SLRGBC nodes get their colour fetched asynchronously
                                            // instead of a level write here. The other listed DALI
                                            // types store the level and derive ON/OFF from it
                                            // straight away.
                                            if (node.getNodeType() == AppConstrants.DALI_SLRGBC) {
                                                updateType8NodeData(node, userAppUUID, ipAddress);
                                            } else {
                                                node.setNodeLevel(nodeLevel);
                                                node.setNodeState(nodeLevel > 0 ? "ON" : "OFF");
                                            }
                                            break;
                                        // Any other node type only gets the level; its state is
                                        // settled by the range check below.
                                        default:
                                            node.setNodeLevel(nodeLevel);
                                            break;
                                    }

                                    // Levels 0 to 254 count as valid: 0 gives OFF and 128 gives
                                    // ON, and both clear the error flag. A level of -1, or 255 and
                                    // above, sets the error flag and keeps whatever state the
                                    // switch left.
                                    if (nodeLevel > -1 && nodeLevel < 0xff) {
                                        node.setErrorLevel(false);
                                        node.setNodeState(nodeLevel > 0 ? "ON" : "OFF");
                                    } else {
                                        node.setErrorLevel(true);
                                    }
                                    break;
                                }
                            }


                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing once the node is marked as having its type-8 details. Otherwise it picks the
     * query by subtype: RGB queries use the given ipAddress, while WCT queries use the stored
     * device address. Any other subtype sends nothing. Results reach the node only inside the
     * callbacks, never before this method returns.
     */
    public static void updateType8NodeData(Node node, String deviceUUID, String ipAddress) {
        BusCom busCom = new BusCom(Idm.getActivity(), deviceUUID);
        if (!node.isNode8DetailsFetched()) {

            if (node.getNodeType8Type() == Node.NodeType8Type.RGB) {
                busCom.getRgbCurrentLevel(node, ipAddress, (object, response) -> {
                    Log.e(TAG, "updateType8NodeData: " + response.length());
                    JSONObject main;
                    try {
                        main = new JSONObject(response);
                        // A response may wrap the payload as a JSON string under data. It is
                        // unwrapped once, so the dlpkt lookup works on either shape.
                        if(main.has("data")){
                            String data = main.getString("data");
                            main = new JSONObject(data);
                        }
                        if(main.has("dlpkt")){
                            JSONObject dlpkt = main.getJSONObject("dlpkt");
                            // -1 marks a channel whose answer was not found, so a missing packet
                            // leaves -1 rather than 0.
                            int unset = -1;

                            String ans = dlpkt.getString("ans");
                            SLBusDsc slBusDsc = new SLBusDsc();
                            List<DaliphyPkt> dlItems = slBusDsc.decodePkt(ans);
                            int red = unset;
                            int green = unset;
                            int blue = unset;
                            if(dlItems != null && dlItems.size() > 0){
                                // red, green and blue answers sit at fixed packet positions
                                int i = 0;
                                for (DaliphyPkt daliphyPkt : dlItems) {
                                    // Only packets that expected and received an answer set a
                                    // channel. i still advances for every packet, so the positions
                                    // stay aligned with the order of the request.
                                    if(daliphyPkt.checkFlags_IsAnsExpected()){
                                        if(daliphyPkt.checkFlags_IsAnsReceived()){
                                            if (i == 3)
                                                red = daliphyPkt.getAns();
                                            else if (i == 6)
                                                green = daliphyPkt.getAns();
                                            else if (i == 9)
                                                blue = daliphyPkt.getAns();
                                        }
                                    }
                                    i++;
                                }
                            }
                            // All three channels are written even when decoding gave no packets;
                            // in that case each becomes -1.
                            node.setColorRed(red);
                            node.setColorGreen(green);
                            node.setColorBlue(blue);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is only logged, and the node keeps its previous colours.
                        Log.e(TAG, "updateUserAppNodeStatus: " + e.getMessage());
                    }
                });
            } else if (node.getNodeType8Type() == Node.NodeType8Type.WCT) {
                Log.e(TAG, "updateUserAppNodeStatus: get temperature if not fetched earlier");
                busCom.getCCTParms(node, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                    @Override
                    public void onCallback(Object object, String response) {
                        JSONObject main;
                        try {
                            main = new JSONObject(response);
                            if(main.has("data")){
                                String data = main.getString("data");
                                main = new JSONObject(data);
                            }
                            if(main.has("dlpkt")){
                                JSONObject dlpkt = main.getJSONObject("dlpkt");
                                int unset = -1;
                                // Each value stays -1 when the packet list is too short to reach
                                // its index.
                                int colorTemp = unset;
                                int coolestCCT = unset;
                                int warmestCCT = unset;

                                String ans = dlpkt.getString("ans");
                                SLBusDsc slBusDsc = new SLBusDsc();
                                List<DaliphyPkt> dlItems = slBusDsc.decodePkt(ans);
                                if(dlItems != null && dlItems.size() > 0){
                                    // level, then high/low bytes of color temperature, coolest and warmest CCT
                                    int i = 0;
                                    for (DaliphyPkt daliphyPkt : dlItems) {
                                        // Each 16-bit value arrives as two answers, high byte
                                        // first. For example, answers 0x01 and 0x2C at positions 3
                                        // and 4 give colorTemp 0x012C = 300.
                                        if (i == 0)
                                            node.setNodeLevel(daliphyPkt.getAns());
                                        else if (i == 3)
                                            colorTemp = (daliphyPkt.getAns() << 8);
                                        else if (i == 4)
                                            colorTemp |= daliphyPkt.getAns();
                                        else if (i == 7)
                                            coolestCCT = (daliphyPkt.getAns() << 8);
                                        else if (i == 8)
                                            coolestCCT |= daliphyPkt.getAns();
                                        else if (i == 11)
                                            warmestCCT = (daliphyPkt.getAns() << 8);
                                        else if (i == 12)
                                            warmestCCT |= daliphyPkt.getAns();
                                        i++;
                                    }
                                }
                                node.setColorTemTc(colorTemp);
                                node.setCoolestCCT(coolestCCT);
                                node.setWarmestCCT(warmestCCT);
                            }
                        } catch (Exception e) {
                            // Any exception is caught here, not only JSON errors. A failure inside
                            // the loop can leave the level already written while the three
                            // temperature fields are not.
                            Log.e(TAG, "onCallback: unable to get color for WCT");
                        }
                    }
                });
            }


        }
    }
}

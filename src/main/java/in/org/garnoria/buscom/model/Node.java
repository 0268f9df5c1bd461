/*
 * Describes one node as a serializable bean holding its name, key, type, level, state text, config
 * values, info objects and colour data. Colour fields use -1 to mean not yet received.
 * isNode8DetailsFetched checks those sentinels for the colour mode set in nodeType8Type, while
 * most colour getters hide the sentinel by returning 0. A node therefore needs its type, its
 * NodeType8Type and the matching three colour values set before it reports its details as fetched.
 */
package in.org.garnoria.buscom.model;

import in.org.garnoria.slbus.core.AppConstrants;

import java.io.Serializable;

public class Node implements Serializable {

    private String nodeName;
    private int nodeKey;
    /**
     * By default the state text reads "Not Available" and the type is 255 until setters replace
     * them, so a node built without data shows those values.
     */
    private String nodeState = "Not Available";
    private int nodeType = 255;
    private int nodeLevel;
    private NodeType8Type nodeType8Type = null;
    private int DevCfg;
    private int SLBusMeshCfg;
    private LED Led;
    private Object info;
    private NodeInfo nodeinfo;
    private boolean isTypeProgrammable = false;
    private boolean isErrorLevel = false;
    /**
     * -1 marks a colour value as not yet set; any value of 0 or above counts as received.
     */
    private int colorRed = -1;
    private int colorGreen = -1;
    private int colorBlue = -1;
    private int rgbwafControl;
    private int colorTypeStatus;
    private int colorTemTc = -1;

    public boolean isTypeProgrammable() {
        return isTypeProgrammable;
    }

    public void setTypeProgrammable(boolean typeProgrammable) {
        isTypeProgrammable = typeProgrammable;
    }

    private int coolestCCT = -1;
    private int warmestCCT = -1;

    public void setErrorLevel(boolean errorLevel) {
        isErrorLevel = errorLevel;
    }

    public boolean isErrorLevel() {
        return isErrorLevel;
    }

    /**
     * Returns true only when the node type equals AppConstrants.DALI_SLRGBC, a NodeType8Type is
     * set, and all three values for that mode are above -1: red, green and blue for RGB, or
     * colorTemTc, warmestCCT and coolestCCT for WCT. Example: an RGB node with red 255, green 0
     * and blue still -1 returns false; once blue is set to 0 it returns true.
     */
    public boolean isNode8DetailsFetched() {
        boolean isFetched = false;
        if (nodeType == AppConstrants.DALI_SLRGBC && nodeType8Type != null) {
            if (nodeType8Type == NodeType8Type.RGB) {
                isFetched = colorBlue > -1 && colorRed > -1 && colorGreen > -1;
            } else if (nodeType8Type == NodeType8Type.WCT) {
                isFetched = colorTemTc > -1 && warmestCCT > -1 && coolestCCT > -1;
            }
        }
        return isFetched;
    }

    public int getColorRed() {
        // Maps the -1 sentinel to 0, so a result of 0 can mean either unset or a real 0;
        // isNode8DetailsFetched is what tells them apart.
        return colorRed == -1 ? 0 : colorRed;
    }

    public void setColorRed(int colorRed) {
        this.colorRed = colorRed;
    }

    public int getColorGreen() {
        return colorGreen == -1 ? 0 : colorGreen;
    }

    public void setColorGreen(int colorGreen) {
        this.colorGreen = colorGreen;
    }

    public int getColorBlue() {
        return colorBlue == -1 ? 0 : colorBlue;
    }

    public void setColorBlue(int colorBlue) {
        this.colorBlue = colorBlue;
    }

    public int getRgbwafControl() {
        return rgbwafControl;
    }

    public void setRgbwafControl(int rgbwafControl) {
        this.rgbwafControl = rgbwafControl;
    }

    public int getColorTypeStatus() {
        return colorTypeStatus;
    }

    public void setColorTypeStatus(int colorTypeStatus) {
        this.colorTypeStatus = colorTypeStatus;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeKey(int nodeKey) {
        this.nodeKey = nodeKey;
    }

    public int getNodeKey() {
        return nodeKey;
    }

    public void setNodeState(String nodeState) {
        this.nodeState = nodeState;
    }

    public String getNodeState() {
        return nodeState;
    }

    public void setNodeLevel(int nodeLevel) {
        this.nodeLevel = nodeLevel;
    }

    public int getNodeLevel() {
        return nodeLevel;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getNodeType() {
        return nodeType;
    }

    public LED getLed() {
        return Led;
    }

    public void setLed(LED led) {
        Led = led;
    }

    public int getDevCfg() {
        return DevCfg;
    }

    public void setDevCfg(int devCfg) {
        DevCfg = devCfg;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    public NodeInfo getNodeinfo() {
        return nodeinfo;
    }

    public void setNodeinfo(NodeInfo nodeinfo) {
        this.nodeinfo = nodeinfo;
    }

    public NodeType8Type getNodeType8Type() {
        return nodeType8Type;
    }

    public void setNodeType8Type(NodeType8Type nodeType8Type) {
        this.nodeType8Type = nodeType8Type;
    }

    public int getSLBusMeshCfg() {
        return SLBusMeshCfg;
    }

    public void setSLBusMeshCfg(int SLBusMeshCfg) {
        this.SLBusMeshCfg = SLBusMeshCfg;
    }

    public int getColorTemTc() {
        // Unlike the other colour getters this returns the raw field, so -1 reaches the caller
        // when the value is unset.
        return colorTemTc;
    }

    public void setColorTemTc(int colorTemTc) {
        this.colorTemTc = colorTemTc;
    }

    public int getCoolestCCT() {
        return coolestCCT == -1 ? 0 : coolestCCT;
    }

    public void setCoolestCCT(int coolestCCT) {
        this.coolestCCT = coolestCCT;
    }

    public int getWarmestCCT() {
        return warmestCCT == -1 ? 0 : warmestCCT;
    }

    public void setWarmestCCT(int warmestCCT) {
        this.warmestCCT = warmestCCT;
    }

    public enum NodeType8Type {
        RGB, WCT
    }
}

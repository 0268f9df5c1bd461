/*
 * Carries one scene selection that BusCom.invokeGroupSceneList sends to the controller named by
 * this entry's IP address and uuid.
 */
package in.org.garnoria.buscom.model;

import java.io.Serializable;

/**
 * One scene of a group. The key and the group value are DALI numbers 0 to 15.
 */
public class Scenes implements Serializable {

    private String scenesName;
    /**
     * Added to GO_TO_SCENE (16) to form the DALI opcode. With group 3 and key 5 the frame has
     * address 129 + 2*3 = 135 and opcode 21.
     */
    private int scenesKeyValue;
    /**
     * Turned into the DALI group address byte 129 + 2 * group, so groups 0 to 15 give 129 to 159.
     */
    private int groupValue;
    private String ipAddress;
    private String uuid;
    private String geoTagData;
    private String deviceName;

    public String getScenesName() {
        return scenesName;
    }

    public void setScenesName(String scenesName) {
        this.scenesName = scenesName;
    }

    public int getScenesKeyValue() {
        return scenesKeyValue;
    }

    public void setScenesKeyValue(int scenesKeyValue) {
        this.scenesKeyValue = scenesKeyValue;
    }

    public int getGroupValue() {
        return groupValue;
    }

    public void setGroupValue(int groupValue) {
        this.groupValue = groupValue;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setGeoTagData(String geoTagData) {
        this.geoTagData = geoTagData;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}

/*
 * Holds one group of a controller together with fields that name that controller: address, uuid,
 * MAC, name and type. Discovery in BusCom.getDnssDeviceList fills only the name and the id, from
 * the controller's groupinfo answer. Every other field keeps null until it is set.
 */
package in.org.garnoria.buscom.model;

import java.io.Serializable;

/**
 * One group of a device, with the device's address data. The group id is "G" and the group
 * number, e.g. "G12". The details stay null until they are fetched.
 */
public class GroupData implements Serializable {

    /**
     * The gn value of the controller's groupinfo answer.
     */
    private String groupName;
    /**
     * Built from the integer gk of the same answer, so getting the number back means skipping the
     * leading "G".
     */
    private String groupId;
    private GroupDataDetails group;
    /**
     * In the "/host[:port]" form that BusCom.getUrl expects, which strips the slash. Once a cloud
     * login makes getUrl return the relay, this address is ignored.
     */
    private String ipAddress;
    /**
     * Cloud requests carry it as ?uuid= so the relay reaches this group's controller.
     */
    private String uuid;
    private String macAddress;
    private String geoTagData;
    private String dName;
    private String fwVar;
    private String dtype;
    private String sitename;
    private String msghead;
    private String msgtext;
    private String msgurl;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public GroupDataDetails getGroup() {
        return group;
    }

    public void setGroup(GroupDataDetails group) {
        this.group = group;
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

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getGeoTagData() {
        return geoTagData;
    }

    public void setGeoTagData(String geoTagData) {
        this.geoTagData = geoTagData;
    }

    public String getdName() {
        return dName;
    }

    public void setdName(String dName) {
        this.dName = dName;
    }

    public String getFwVar() {
        return fwVar;
    }

    public void setFwVar(String fwVar) {
        this.fwVar = fwVar;
    }

    public String getDtype() {
        return dtype;
    }

    public void setDtype(String dtype) {
        this.dtype = dtype;
    }

    public void setSitename(String sitename) {
        this.sitename = sitename;
    }

    public void setMsghead(String msghead) {
        this.msghead = msghead;
    }

    public void setMsgtext(String msgtext) {
        this.msgtext = msgtext;
    }

    public void setMsgurl(String msgurl) {
        this.msgurl = msgurl;
    }
}

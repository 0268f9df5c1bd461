/*
 * Carries one controller's identity and addresses as plain get/set fields.
 * BusCom.getDnssDeviceList builds one for each DNS-SD answer that has an IPv4 address. It sets the
 * address, the service name and the MAC, then appends the controller's groups straight to the list
 * the getter returns, so no setter call is needed for them.
 */
package in.org.garnoria.buscom.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One SLBus controller, found on the LAN or listed by the cloud login. The IP address keeps the
 * leading slash of InetAddress.toString(), e.g. "/192.168.1.20". The group list starts empty and is
 * never null until a setter stores null.
 */
public class DnssDataDetails implements Serializable {

    private String bus;
    /**
     * The DNS-SD service instance name when the controller is found on the LAN.
     */
    private String dname;
    private String sname;
    private String dtype;
    private String uuid;
    /**
     * Taken from the "mac" TXT property of the discovered service.
     */
    private String rmacid;
    private String ipAddress;
    private String fwVar;
    private List<GroupData> groupList = new ArrayList<>();
    private String geoTagData;
    private String sitename;
    private String msghead;
    private String msgtext;
    private String msgurl;

    public void setBus(String bus) {
        this.bus = bus;
    }

    public String getDname() {
        return dname;
    }

    public void setDname(String dname) {
        this.dname = dname;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getDtype() {
        return dtype;
    }

    public void setDtype(String dtype) {
        this.dtype = dtype;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRmacid() {
        return rmacid;
    }

    public void setRmacid(String rmacid) {
        this.rmacid = rmacid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getFwVar() {
        return fwVar;
    }

    public void setFwVar(String fwVar) {
        this.fwVar = fwVar;
    }

    /**
     * Returns the stored list itself, so additions made through it change this object.
     */
    public List<GroupData> getGroupList() {
        return groupList;
    }

    /**
     * Replaces the list outright; later getGroupList callers see the new one.
     */
    public void setGroupList(List<GroupData> groupList) {
        this.groupList = groupList;
    }

    public String getGeoTagData() {
        return geoTagData;
    }

    public String getSitename() {
        return sitename;
    }

    public void setSitename(String sitename) {
        this.sitename = sitename;
    }

    public String getMsghead() {
        return msghead;
    }

    public void setMsghead(String msghead) {
        this.msghead = msghead;
    }

    public String getMsgtext() {
        return msgtext;
    }

    public void setMsgtext(String msgtext) {
        this.msgtext = msgtext;
    }

    public String getMsgurl() {
        return msgurl;
    }

    public void setMsgurl(String msgurl) {
        this.msgurl = msgurl;
    }
}

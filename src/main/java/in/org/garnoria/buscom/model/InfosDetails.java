/*
 * Holds six text fields that describe a device row. Only getters exist, and no setter or
 * constructor fills the fields, so on an object built with the default constructor every getter
 * returns null.
 */
package in.org.garnoria.buscom.model;

import java.io.Serializable;

/**
 * Plain description of one device row; the serial number is the device uuid.
 */
public class InfosDetails implements Serializable {

    private String name;
    private String ipAddress;
    private String srNo;
    private String fwVer;
    private String macAddr;
    private String server;

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSrNo() {
        return srNo;
    }

    public String getFwVer() {
        return fwVer;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public String getServer() {
        return server;
    }
}

package in.org.garnoria.buscom.model;

import java.io.Serializable;
import java.util.List;

/**
 * One device of the cloud login reply, read by Gson. Every field stays null when the reply lacks it.
 */
public class DnssDataDetailsLoginRs implements Serializable {

    private String bus;
    private String dname;
    private String sname;
    private String dtype;
    private String uuid;
    private String rmacid;
    private String ipAddress;
    private List<GroupDataLoginRs> groupList;

    public String getBus() {
        return bus;
    }

    public String getDname() {
        return dname;
    }

    public String getSname() {
        return sname;
    }

    public String getDtype() {
        return dtype;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRmacid() {
        return rmacid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public List<GroupDataLoginRs> getGroupList() {
        return groupList;
    }
}

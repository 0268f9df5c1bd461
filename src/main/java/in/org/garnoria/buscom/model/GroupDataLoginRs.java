/*
 * Carries one group's data as a serializable bean whose short field names are exposed through
 * getters and setters of matching names (groupId, groupName, gk, ss, ns, is). No conversion or
 * validation happens here.
 */
package in.org.garnoria.buscom.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class GroupDataLoginRs implements Serializable {

    private String groupId;
    private String groupName;
    private String gk;
    /**
     * Unlike the lists in GroupDataDetails, these three lists start as null until set, so callers
     * reading them need a null check.
     */
    private List<ScenesListLoginRs> ss;
    private List<NodeListLoginRs> ns;
    private List<Map<String, String>> is;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGk() {
        return gk;
    }

    public void setGk(String gk) {
        this.gk = gk;
    }

    public List<ScenesListLoginRs> getSs() {
        return ss;
    }

    public void setSs(List<ScenesListLoginRs> ss) {
        this.ss = ss;
    }

    public List<NodeListLoginRs> getNs() {
        return ns;
    }

    public void setNs(List<NodeListLoginRs> ns) {
        this.ns = ns;
    }

    public List<Map<String, String>> getIs() {
        return is;
    }

    public void setIs(List<Map<String, String>> is) {
        this.is = is;
    }
}

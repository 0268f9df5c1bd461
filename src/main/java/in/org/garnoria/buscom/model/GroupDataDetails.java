/*
 * Holds one group's settings and contents as a mutable, serializable bean: an int key, several
 * strings, scene, node and sensor lists, and two status flags. Getters and setters read and write
 * the fields directly with no checks. The lists are shared by reference, so a change a caller
 * makes to a returned list is seen by every other holder of this object.
 */
package in.org.garnoria.buscom.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupDataDetails implements Serializable {

    private int groupKeyValue;
    private String groupIrMac;
    private String groupID;
    private String groupPwd;
    private String groupName;
    /**
     * The three lists start empty, so their getters return a non-null list unless a setter has
     * been given null. Serialising the object also writes these lists, so their elements have to
     * be serializable as well.
     */
    private ArrayList<Scenes> scenesList = new ArrayList<>();
    private ArrayList<Node> nodeList = new ArrayList<>();
    private List<Sensor> SenList = new ArrayList<>();
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean isResultSet = false;
    private boolean isNodeStatusFetched = false;

    public boolean isNodeStatusFetched() {
        return isNodeStatusFetched;
    }

    public void setNodeStatusFetched(boolean nodeStatusFetched) {
        isNodeStatusFetched = nodeStatusFetched;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setScenesList(ArrayList<Scenes> scenesList) {
        this.scenesList = scenesList;
    }

    public ArrayList<Scenes> getScenesList() {
        return scenesList;
    }

    public void setGroupKeyValue(int groupKeyValue) {
        this.groupKeyValue = groupKeyValue;
    }

    public int getGroupKeyValue() {
        return groupKeyValue;
    }

    public void setNodeList(ArrayList<Node> nodeList) {
        this.nodeList = nodeList;
    }

    public ArrayList<Node> getNodeList() {
        return nodeList;
    }

    public String getGroupIrMac() {
        return groupIrMac;
    }

    public void setGroupIrMac(String groupIrMac) {
        this.groupIrMac = groupIrMac;
    }

    public String getGroupPwd() {
        return groupPwd;
    }

    public void setGroupPwd(String groupPwd) {
        this.groupPwd = groupPwd;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public List<Sensor> getSenList() {
        return SenList;
    }

    public void setSenList(List<Sensor> senList) {
        SenList = senList;
    }

    public boolean isResultSet() {
        return isResultSet;
    }

    public void setResultSet(boolean resultSet) {
        isResultSet = resultSet;
    }
}

/*
 * Holds one node entry as four strings, with no parsing. The nn, nk and nt fields are read and
 * written through accessors named getNodeName/setNodeName, getNodekey/setNodeKey and
 * getNodeType/setNodeType, and nst through getNst/setNst.
 */
package in.org.garnoria.buscom.model;

import java.io.Serializable;

public class NodeListLoginRs implements Serializable {

    private String nn;
    private String nk;
    private String nt;
    private String nst;

    public String getNst() {
        return nst;
    }

    public void setNst(String nst) {
        this.nst = nst;
    }

    public String getNodeName() {
        return nn;
    }

    public void setNodeName(String nn) {
        this.nn = nn;
    }

    public String getNodekey() {
        return nk;
    }

    public void setNodeKey(String nk) {
        this.nk = nk;
    }

    public String getNodeType() {
        return nt;
    }

    public void setNodeType(String nt) {
        this.nt = nt;
    }
}

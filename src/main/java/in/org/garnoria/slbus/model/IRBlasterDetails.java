package in.org.garnoria.slbus.model;

import java.io.Serializable;

/**
 * One entry of the IR blaster list of a device: its key and its code.
 */
public class IRBlasterDetails implements Serializable {

    private String ik;
    private String ic;

    public String getIk() {
        return ik;
    }

    public String getIc() {
        return ic;
    }

    public void setIk(String ik) {
        this.ik = ik;
    }

    public void setIc(String ic) {
        this.ic = ic;
    }
}

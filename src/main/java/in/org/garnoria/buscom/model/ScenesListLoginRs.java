package in.org.garnoria.buscom.model;

import java.io.Serializable;

/**
 * One scene of the cloud login reply: its name and its key. Both stay null when the reply lacks them.
 */
public class ScenesListLoginRs implements Serializable {

    private String sn;
    private Integer sk;

    public String getSn() {
        return sn;
    }

    public Integer getSk() {
        return sk;
    }
}

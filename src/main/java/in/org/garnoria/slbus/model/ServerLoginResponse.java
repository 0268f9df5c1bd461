package in.org.garnoria.slbus.model;

import in.org.garnoria.buscom.model.DnssDataDetailsLoginRs;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of a cloud call, read by Gson: {"status":bool,"msg":..,"cid":..,"data":{"dnsListData":[..]}}.
 */
public class ServerLoginResponse implements Serializable {

    private boolean status;
    private String msg;
    private String cid;
    private Data data;

    public boolean isStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getCid() {
        return cid;
    }

    public Data getData() {
        return data;
    }

    /**
     * The devices of the account; null when the reply lacks them.
     */
    public static class Data implements Serializable {

        private List<DnssDataDetailsLoginRs> dnsListData;

        public List<DnssDataDetailsLoginRs> getDnsListData() {
            return dnsListData;
        }
    }
}

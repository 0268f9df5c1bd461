package in.org.garnoria.slbus.model;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of a device to {"tinfo":{"tevents":"?"}}, read by Gson.
 */
public class TeventResponse implements Serializable {

    private Tinfo tinfo;

    public Tinfo getTinfo() {
        return tinfo;
    }

    /**
     * The tinfo block; tevents stays null when the reply lacks it.
     */
    public static class Tinfo implements Serializable {

        private List<Tevents> tevents;

        public List<Tevents> getTevents() {
            return tevents;
        }
    }
}

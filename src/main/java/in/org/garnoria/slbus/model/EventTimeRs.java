package in.org.garnoria.slbus.model;

import java.io.Serializable;

/**
 * Reply of a device to {"tinfo":{"time":"?"}}, read by Gson. The month is counted from 0.
 */
public class EventTimeRs implements Serializable {

    private Tinfo tinfo;

    public Tinfo getTinfo() {
        return tinfo;
    }

    /**
     * The tinfo block; time stays null when the reply lacks it.
     */
    public static class Tinfo implements Serializable {

        private Time time;

        public Time getTime() {
            return time;
        }
    }

    /**
     * The device clock.
     */
    public static class Time implements Serializable {

        private int yy;
        private int mm;
        private int dd;
        private int hr;
        private int min;
        private int sec;

        public int getYy() {
            return yy;
        }

        public int getMm() {
            return mm;
        }

        public int getDd() {
            return dd;
        }

        public int getHr() {
            return hr;
        }

        public int getMin() {
            return min;
        }

        public int getSec() {
            return sec;
        }
    }
}

package in.org.garnoria.slbus.model;

import java.io.Serializable;

/**
 * One timer event of a device, read by Gson from tinfo.tevents. Bit 7 of tflg enables it and bits
 * 0 to 6 are Sunday to Saturday.
 */
public class Tevents implements Serializable {

    private int id;
    private int hr;
    private int min;
    private int byte1;
    private int byte2;
    private int tflg;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHr() {
        return hr;
    }

    public int getMin() {
        return min;
    }

    public int getByte1() {
        return byte1;
    }

    public int getByte2() {
        return byte2;
    }

    public int getTflg() {
        return tflg;
    }
}

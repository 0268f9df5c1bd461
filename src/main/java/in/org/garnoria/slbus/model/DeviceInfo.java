/*
 * Holds a device's diagnostic values as plain strings, with no parsing, so a figure such as rssi
 * keeps the device's own text. Only setters are declared, so nothing in this class reads a value
 * back. Each field stays null until its setter is called.
 */
package in.org.garnoria.slbus.model;

import java.io.Serializable;

/**
 * Diagnostic values a device reports under /sys/diag/info, kept as the text the device sends.
 */
public class DeviceInfo implements Serializable {

    /**
     * Transmit and receive figures are kept as text; no unit or number range is assumed.
     */
    private String xmit;
    private String recv;
    private String network_errors;
    private String uap_ssid;
    private String rssi;
    private String sta_conn_state;
    private String ssid;
    private String heap_usage;
    private String cpu_freq;
    private String arch;
    private String mode;
    private String link_loss;

    /**
     * Each setter stores the string as given, null included, with no trimming or checks.
     */
    public void setXmit(String xmit) {
        this.xmit = xmit;
    }

    public void setRecv(String recv) {
        this.recv = recv;
    }

    public void setNetwork_errors(String network_errors) {
        this.network_errors = network_errors;
    }

    public void setUap_ssid(String uap_ssid) {
        this.uap_ssid = uap_ssid;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setSta_conn_state(String sta_conn_state) {
        this.sta_conn_state = sta_conn_state;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setHeap_usage(String heap_usage) {
        this.heap_usage = heap_usage;
    }

    public void setCpu_freq(String cpu_freq) {
        this.cpu_freq = cpu_freq;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setLink_loss(String link_loss) {
        this.link_loss = link_loss;
    }
}

/*
 * Holds one sensor's configuration and last reading, plus a low alert and a high alert, each made
 * of four delivery flags and a level. Setters store values as given, with no range check.
 */
package in.org.garnoria.buscom.model;

import java.io.Serializable;

/**
 * One sensor of a group. The tag is the key the device answers under. The type stays null until the
 * device reports it (1 switch, 3 occupancy, 4 lux, 6 temperature, 7 humidity, 10 door, 12 gas).
 */
public class Sensor implements Serializable {

    /**
     * BusCom.GetControllerInstanceInfo posts requests keyed by sensor tags. A JSON object holds
     * one value per key, so duplicate tags in one request collapse into one entry.
     */
    private String tag;
    private int control_key;
    private int instance_index;
    private String name;
    /**
     * Boxed so that null can mean "not yet reported". Unboxing it to int while it is null throws
     * NullPointerException, so check for null before comparing it with the type codes.
     */
    private Integer type;
    /**
     * Read through IsEnabled rather than a status getter; false by default.
     */
    private boolean status;
    /**
     * Both readings default to 0, which cannot be told apart from a real zero reading.
     */
    private int currentValue;
    private int luxValue;
    private boolean alertMinSms;
    private boolean alertMinemail;
    private boolean alertMinNotification;
    private boolean alertMinAlarm;
    /**
     * The threshold is kept as text, unlike the int readings. Comparing it with currentValue
     * therefore needs a parse, which fails on null or non-numeric text.
     */
    private String alertMinLevel;
    /**
     * The max-alert fields mirror the min ones for the upper threshold.
     */
    private boolean alertMaxSms;
    private boolean alertMaxemail;
    private boolean alertMaxNotification;
    private boolean alertMaxAlarm;
    private String alertMaxLevel;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setControl_key(int control_key) {
        this.control_key = control_key;
    }

    public void setInstance_index(int instance_index) {
        this.instance_index = instance_index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public boolean IsEnabled() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public int getLuxValue() {
        return luxValue;
    }

    public void setLuxValue(int luxValue) {
        this.luxValue = luxValue;
    }

    public void setAlertMinSms(boolean alertMinSms) {
        this.alertMinSms = alertMinSms;
    }

    public boolean isAlertMinemail() {
        return alertMinemail;
    }

    public void setAlertMinemail(boolean alertMinemail) {
        this.alertMinemail = alertMinemail;
    }

    public void setAlertMinNotification(boolean alertMinNotification) {
        this.alertMinNotification = alertMinNotification;
    }

    public void setAlertMinAlarm(boolean alertMinAlarm) {
        this.alertMinAlarm = alertMinAlarm;
    }

    public String getAlertMinLevel() {
        return alertMinLevel;
    }

    public void setAlertMinLevel(String alertMinLevel) {
        this.alertMinLevel = alertMinLevel;
    }

    public void setAlertMaxSms(boolean alertMaxSms) {
        this.alertMaxSms = alertMaxSms;
    }

    public boolean isAlertMaxemail() {
        return alertMaxemail;
    }

    public void setAlertMaxemail(boolean alertMaxemail) {
        this.alertMaxemail = alertMaxemail;
    }

    public void setAlertMaxNotification(boolean alertMaxNotification) {
        this.alertMaxNotification = alertMaxNotification;
    }

    public void setAlertMaxAlarm(boolean alertMaxAlarm) {
        this.alertMaxAlarm = alertMaxAlarm;
    }

    public String getAlertMaxLevel() {
        return alertMaxLevel;
    }

    public void setAlertMaxLevel(String alertMaxLevel) {
        this.alertMaxLevel = alertMaxLevel;
    }
}

/*
 * A plain holder for one schedule row's id, title, days and status, with a getter and setter for
 * each and no checks.
 */
package in.org.garnoria.slbus.model;

import java.io.Serializable;

/**
 * One row of the schedule list. The status starts as "" because scene events get none.
 */
public class Schedules implements Serializable {

    private int id;
    private String title;
    private String days;
    /**
     * Starting at "" keeps getStatus non-null unless a caller sets null on purpose.
     */
    private String status = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

/*
 * Mutable, serializable holder of five int values with final getters and setters that do no
 * checking, so any int is accepted and each field starts at 0.
 */
package com.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so adding, renaming or retyping a field changes the computed
 * one and older serialized objects may not read back.
 */
public class Occupancy implements Serializable {
    private int channel;
    private int kind;
    private int status;
    private int delay;
    private int count;

    public final int getChannel() {
        return channel;
    }

    public final void setChannel(final int channel) {
        this.channel = channel;
    }

    public final int getKind() {
        return kind;
    }

    public final void setKind(final int kind) {
        this.kind = kind;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(final int status) {
        this.status = status;
    }

    public final int getDelay() {
        return delay;
    }

    public final void setDelay(final int delay) {
        this.delay = delay;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(final int count) {
        this.count = count;
    }
}

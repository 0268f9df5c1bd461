/*
 * Mutable color holder with red, green, blue and white channels plus a separate brightness, all
 * plain ints with no range checks.
 */
package com.model;

public class rgb_node {
    /**
     * The constructor does not set this, so it stays 0 until setBrightness is called.
     */
    private int brightness;
    private int red;
    private int green;
    private int blue;
    private int white;

    /**
     * Takes the channels in red, green, blue, white order; for example rgb_node(255, 0, 0, 0) sets
     * red to 255, the other channels to 0 and leaves brightness at 0.
     */
    public rgb_node(final int red, final int green, final int blue, final int white) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.white = white;
    }

    public final int getRed() {
        return red;
    }

    public final void setRed(final int red) {
        this.red = red;
    }

    public final int getGreen() {
        return green;
    }

    public final void setGreen(final int green) {
        this.green = green;
    }

    public final int getBlue() {
        return blue;
    }

    public final void setBlue(final int blue) {
        this.blue = blue;
    }

    public final int getWhite() {
        return white;
    }

    public final void setWhite(final int white) {
        this.white = white;
    }

    public final int getBrightness() {
        return brightness;
    }

    public final void setBrightness(final int brightness) {
        this.brightness = brightness;
    }
}

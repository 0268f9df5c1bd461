/*
 * Display labels for air-conditioner modes and fan speeds, one per array slot.
 */
package com.common;

public class ac_constants {
    public static final String[] modeNames={"TURBO","AUTO","COOL","DRY","ECO","FAN","ICOOL","CUSTOM","HEAT","WTHER"};
    public static final String[] fanSpeedNames={"AUTO","LOW","MEDIUM","HIGH","MAX"};
}

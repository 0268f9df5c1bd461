/*
 * Text labels for curtain run durations and start delays, held in arrays where a label's position
 * is the option it names.
 */
package com.common;

public class curtain_constants {
    /**
     * Sixty-four labels in one-second steps, so slot n reads n plus 5 seconds: slot 0 is 5 seconds
     * and slot 63 is 68 seconds.
     */
    public static final String[] durationNames={"5 seconds","6 seconds","7 seconds","8 seconds","9 seconds","10 seconds","11 seconds","12 seconds","13 seconds","14 seconds","15 seconds","16 seconds","17 seconds","18 seconds","19 seconds","20 seconds","21 seconds","22 seconds","23 seconds","24 seconds","25 seconds","26 seconds","27 seconds","28 seconds","29 seconds","30 seconds","31 seconds","32 seconds","33 seconds","34 seconds","35 seconds","36 seconds","37 seconds","38 seconds","39 seconds","40 seconds","41 seconds","42 seconds","43 seconds","44 seconds","45 seconds","46 seconds","47 seconds","48 seconds","49 seconds","50 seconds","51 seconds","52 seconds","53 seconds","54 seconds","55 seconds","56 seconds","57 seconds","58 seconds","59 seconds","60 seconds","61 seconds","62 seconds","63 seconds","64 seconds","65 seconds","66 seconds","67 seconds","68 seconds"};
    /**
     * Four labels in 0.2-second steps; slot 0 means no delay.
     */
    public static final String[] delayNames={"none","0.2 seconds","0.4 seconds","0.6 seconds"};
}

package in.org.garnoria.slbus.common;

import android.os.Build;

public class HelperFunctions {
    /**
     * True on Q (API 29) and later.
     */
    public static boolean isAtLeast29() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}

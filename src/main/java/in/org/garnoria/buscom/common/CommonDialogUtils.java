package in.org.garnoria.buscom.common;

import android.app.Activity;
import android.app.ProgressDialog;

public class CommonDialogUtils {

    /**
     * Creates and shows an indeterminate "Please wait..." dialog that the user cannot cancel;
     * the caller dismisses it. Must be called on the UI thread.
     */
    public static ProgressDialog createProgressDialog(Activity activity) {
        return ProgressDialog.show(activity, null, "Please wait...", true);
    }
}

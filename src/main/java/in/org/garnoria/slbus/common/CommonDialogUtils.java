package in.org.garnoria.slbus.common;

import android.app.Activity;
import android.app.ProgressDialog;

import in.org.garnoria.buscom.model.CallBack;

public class CommonDialogUtils {

    /**
     * Creates and shows an indeterminate dialog with the given title, message and icon. The back
     * key cancels it; the dialog is then gone and onClose, when given, is called with a null
     * object and "cancel". Must be called on the UI thread.
     */
    public static ProgressDialog createProgressDialog(Activity activity, String title, String message, int iconResId, CallBack onClose) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIcon(iconResId);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(dialog -> {
            if (onClose != null) {
                onClose.onCallback(null, "cancel");
            }
        });
        progressDialog.show();
        return progressDialog;
    }
}

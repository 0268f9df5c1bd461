/*
 * Sends a login for product registration in the background. On a successful reply, it opens a
 * dialog that lets the user register the not-yet-registered devices as a new user or to an
 * existing one. onPreExecute optionally shows a progress dialog, doInBackground posts the user
 * name and password through BusCom, and onPostExecute parses the JSON reply into a
 * ServerLoginResponse and branches on its status. The device type sits in a static field that the
 * dialog reads when it builds the next screen's intent, so every instance shares it.
 */
package in.org.garnoria.slbus.webservice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppInfo;
import in.org.garnoria.slbus.model.ServerLoginResponse;
import in.org.garnoria.slbus.ui.RegisterProductActivity;
import in.org.garnoria.slbus.ui.RegisterProductToExistingUserActivity;

import java.util.ArrayList;

public class RegisterProductLoginResponseTask extends AsyncTask<String, String, String> {
    private ProgressDialog progressDialog = null;

    CallBack callback;
    private boolean isProgressbar;
    private FragmentActivity activity;
    private String userName;
    private String pass;
    private ArrayList<String> notRegisterUuidList;
    /**
     * Static so the static dialog method can read it; each new task overwrites it, so the intents
     * carry the value from the most recently constructed task.
     */
    private static String dtype;

    public RegisterProductLoginResponseTask(CallBack callback, boolean isProgressbar, FragmentActivity activity, String userName, String pass, ArrayList<String> notRegisterUuidList, String dtype) {
        this.callback = callback;
        this.isProgressbar = isProgressbar;
        this.activity = activity;
        this.userName = userName;
        this.pass = pass;
        this.notRegisterUuidList = notRegisterUuidList;
        RegisterProductLoginResponseTask.dtype=dtype;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is only created on request; onPostExecute checks for null before dismissing
        // it.
        if (isProgressbar) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);
        }

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String result = null;
        try {
            // Runs off the UI thread and uses the activity from AppInfo rather than the one passed
            // to the constructor. Any exception is printed and leaves result null, which
            // onPostExecute reports as a generic failure.
            result = BusCom.registerProductLoginRequest(userName, pass, AppInfo.getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Any dismiss error is swallowed so that the reply is still processed.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        System.out.println("register product loginrequest :: "+result);
        ServerLoginResponse serverResponse = null;
        try {
            Gson gson = new Gson();
            // Gson returns null for a null string and throws on malformed JSON; both leave
            // serverResponse null, which leads to the generic message.
            serverResponse = gson.fromJson(result, ServerLoginResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serverResponse != null) {
            // A true status opens the device dialog on the activity from AppInfo, not on the
            // task's own activity; a false status shows the server's message instead.
            if (serverResponse.isStatus()) {
                showDialogForAddDevice(AppInfo.getActivity(), notRegisterUuidList);
            } else {
                DialogUtils.showAlertDialog(activity, "Register", serverResponse.getMsg(), "OK", R.drawable.default_error, new DialogActionCallBack() {
                    @Override
                    public void onDialogActionCallBack(Object object, String action) {

                    }
                });
            }
        } else {
            DialogUtils.showAlertDialog(activity, "Register", "Something went wrong.", "OK", R.drawable.default_error, new DialogActionCallBack() {
                @Override
                public void onDialogActionCallBack(Object object, String action) {

                }
            });
        }
    }


    /**
     * Builds and shows the add-device choice dialog, then returns it so a caller can dismiss it.
     * Both choices forward the uuid list and the static dtype to the next screen.
     */
    public static Dialog showDialogForAddDevice(Activity activity, ArrayList<String> notRegisterUuidList){
        final Dialog dialog = new Dialog(activity);
        // With no title bar and a transparent window background, the layout draws its own frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_dialog_add_device);
        RadioGroup rgRegisterUser = dialog.findViewById(R.id.rgRegisterUser);
        rgRegisterUser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(checkedId == R.id.rbNewUser){
                    EditText registerEmailId = dialog.findViewById(R.id.registerEmailId);
                    registerEmailId.setVisibility(View.INVISIBLE);
                }else{
                    EditText registerEmailId = dialog.findViewById(R.id.registerEmailId);
                    registerEmailId.setVisibility(View.INVISIBLE);
                }
            }
        });
        dialog.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rbNewUser = dialog.findViewById(R.id.rbNewUser);
                // Only a checked new-user button leads to the new-user screen; anything else,
                // including no selection at all, leads to the existing-user screen.
                if(rbNewUser.isChecked()) {
                    //new user.
                    Intent intent = new Intent(AppInfo.getActivity(), RegisterProductActivity.class);
                    // CLEAR_TOP brings a running copy of the target activity to the front and
                    // closes the activities above it, rather than stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The receiving screen has to read the list and device type under these same
                    // extra keys, NOT_REGISTER_UUID_LIST and DTYPE.
                    intent.putExtra("NOT_REGISTER_UUID_LIST", notRegisterUuidList);
                    intent.putExtra("DTYPE", RegisterProductLoginResponseTask.dtype);
                    AppInfo.getActivity().startActivity(intent);
                    dialog.dismiss();
                }else{
                    // redirect with email id.
                    Intent intent = new Intent(AppInfo.getActivity(), RegisterProductToExistingUserActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("NOT_REGISTER_UUID_LIST", notRegisterUuidList);
                    intent.putExtra("DTYPE", RegisterProductLoginResponseTask.dtype);
                    AppInfo.getActivity().startActivity(intent);
                    dialog.dismiss();
                }

            }
        });
        // Closing only dismisses the dialog; no registration screen is opened.
        dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}

/*
 * Submits a product registration to the server in the background and reports the outcome. The
 * registration holds the owner's contact details, password, device uuids and device data. The
 * constructor only stores the values, and doInBackground passes them to BusCom.registerProduct in
 * one call. onPostExecute hands the raw reply to the callback, then parses it as a
 * ServerLoginResponse to choose which alert to show.
 */
package in.org.garnoria.slbus.webservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.model.ServerLoginResponse;

import java.util.List;

public class RegisterProductTask extends AsyncTask<String, String, String> {
    private ProgressDialog progressDialog = null;

    CallBack callback;
    private boolean isProgressbar;
    private FragmentActivity activity;
    private String name;
    private String adr1;
    private String adr2;
    private String city;
    private String pin;
    private String email;
    private String mobile;
    private String password;
    private List<String> uuidList;
    private String idu;
    private String odu;
    private long dop;
    private String deviceType;
    private String state;
    private String country;

    public RegisterProductTask(CallBack callback, boolean isProgressbar, FragmentActivity activity, String name, String adr1, String adr2, String city, String pin, String email, String mobile, String password, List<String> uuidList, String idu, String odu, long dop, String deviceType, String state, String country) {
        this.callback = callback;
        this.isProgressbar = isProgressbar;
        this.activity = activity;
        this.name = name;
        this.adr1 = adr1;
        this.adr2 = adr2;
        this.city = city;
        this.pin = pin;
        this.email = email;
        this.mobile = mobile;
        this.password = password;
        this.uuidList = uuidList;
        this.idu = idu;
        this.odu = odu;
        this.dop = dop;
        this.deviceType = deviceType;
        this.state = state;
        this.country = country;
    }

    @Override
    protected void onPreExecute() {
        // The progress dialog exists only when requested, and onPostExecute checks for null before
        // closing it.
        if (isProgressbar) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);
        }

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String result = null;
        try {
            // Any failure is printed and leaves result null, which onPostExecute turns into the
            // generic message.
            result = BusCom.registerProduct(name, adr1,adr2,city, pin, email,mobile,password, uuidList, idu, odu, dop, deviceType, state, country);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // The callback gets the raw reply, possibly null, in both arguments and runs before any
        // alert is shown. It is dereferenced here, so it must not be null.
        callback.onCallback(result, result);
        System.out.println("register product request :: "+result);
        ServerLoginResponse serverResponse = null;
        try {
            Gson gson = new Gson();
            // A null or malformed reply leaves serverResponse null and falls through to the
            // generic message below.
            serverResponse = gson.fromJson(result, ServerLoginResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serverResponse != null) {
            String msg = serverResponse.getMsg();
            // Only success finishes the activity, once its message is closed. Both outcomes show
            // the server's message with the same error icon.
            boolean registered = serverResponse.isStatus();
            DialogUtils.showAlertDialog(activity, "Register Product", msg, "OK", R.drawable.default_error, new DialogActionCallBack() {
                @Override
                public void onDialogActionCallBack(Object object, String action) {
                    if (registered) activity.finish();
                }
            });
        } else {
            // When the server cannot be reached or its reply cannot be parsed, closing this alert
            // does nothing, so the activity stays open.
            DialogUtils.showAlertDialog(activity, "Register Product", "Something went wrong.", "OK", R.drawable.default_error, new DialogActionCallBack() {
                @Override
                public void onDialogActionCallBack(Object object, String action) {

                }
            });
        }
    }
}

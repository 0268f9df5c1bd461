/*
 * Sends a text payload to a device address off the UI thread and hands the reply to a CallBack.
 * doInBackground builds the URL from the IP address and returns what BusCom.send gives.
 * onPostExecute then runs on the UI thread, parses any reply containing "success" as JSON, and
 * passes the reply on to the callback.
 */
package in.org.garnoria.buscom.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DaliAcCommandTask extends AsyncTask {

    private String postText;
    private CallBack callback;
    private Activity activity;
    private String ipAddress;

    public DaliAcCommandTask(String postText,
                             CallBack callback,
                             Activity activity,
                             String ipAddress) {
        this.postText = postText;
        this.callback = callback;
        this.activity = activity;
        this.ipAddress = ipAddress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        String url = BusCom.getUrl(ipAddress);
        BusCom busCom = new BusCom(postText, url, BusCom.mUuid, activity);
        return busCom.send(BusCom.mUuid);
    }

    @Override
    protected void onPostExecute(Object o) {
        String result = (String) o;
        // The reply is passed to onCallback as both arguments, and a null reply also reaches the
        // callback. A reply that contains "success" but fails JSON parsing returns early, and the
        // callback is not called.
        if (result != null) {
            if (result.contains("success")) {
                final JSONObject jObj;
                try {
                    System.err.println("Response:::::" + result);
                    jObj = (JSONObject) new JSONTokener(result).nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        if (callback != null) {
            callback.onCallback(result, result);
        }
    }
}

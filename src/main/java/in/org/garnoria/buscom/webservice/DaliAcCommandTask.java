package in.org.garnoria.buscom.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts postText to the URL that BusCom.getUrl builds from ipAddress, using a worker thread. The
 * raw reply goes to the callback on the UI thread.
 */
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
        String response;
        String urlAuri;
        urlAuri = BusCom.getUrl(ipAddress);
        BusCom bcmo;
        // Runs on the worker thread. The reply, which may be null, is passed on to onPostExecute.
        bcmo = new BusCom(postText, urlAuri, BusCom.mUuid, activity);
        response = bcmo.send(BusCom.mUuid);
        return response;
    }

    @Override
    protected void onPostExecute(Object o) {
        String result = (String) o;
        if (result != null) {
            // If a reply containing "success" fails to parse as JSON, the method returns without
            // calling the callback. Every other reply, including null, reaches the callback.
            if (result.contains("success")) {
                final JSONObject jObj;
                String response = (String) o;
                try {
                    System.err.println("Response:::::" + response);
                    jObj = (JSONObject) new JSONTokener(response).nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        if (callback != null) {
            // The same string is passed as both arguments.
            callback.onCallback(result, result);
        }
    }
}

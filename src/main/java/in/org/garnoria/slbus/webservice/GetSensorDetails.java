/*
 * Asks the current device for one sensor's details and copies the answer into the given Sensor
 * object. doInBackground builds a query keyed by the sensor's tag, with every requested field set
 * to "?". It sends the query through BusCom.GetControllerInstanceInfo, using the uuid and device
 * address that the login task stored from the first device. The response callback parses the
 * reply, updates the sensor, closes the progress dialog and then passes the sensor to the caller's
 * callback. onPostExecute does nothing, so all result handling lives in that response callback.
 */
package in.org.garnoria.slbus.webservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Sensor;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Raw AsyncTask: the parameters are ignored and the background result is always null.
 */
public class GetSensorDetails extends AsyncTask {
    private ProgressDialog progressDialog = null;
    private boolean isShowProgressDialog;
    private FragmentActivity activity;
    /**
     * Updated in place by the response handler and also passed back through the callback, so the
     * caller sees the changes on its own instance.
     */
    private Sensor sensor;
    /**
     * May be null, since the handler checks it before calling.
     */
    private CallBack callBack;

    public GetSensorDetails(FragmentActivity activity, boolean isShowProgressDialog, Sensor sensor, CallBack callBack) {
        this.isShowProgressDialog = isShowProgressDialog;
        this.activity = activity;
        this.sensor = sensor;
        this.callBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        if (isShowProgressDialog) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);
        }
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // Request shape: the tag maps to type, state, status, Lux and alerts, and alerts holds
            // min and max. Each of min and max asks for sms, email, notification, alarm and level.
            JSONObject json = new JSONObject();
            JSONObject jsonMain = new JSONObject();
            jsonMain.put("type", "?");
            jsonMain.put("state", "?");
            jsonMain.put("status", "?");
            jsonMain.put("Lux", "?");

            JSONObject sensorAlertSettingObj = new JSONObject();
            JSONObject sensorAlertSettingObjMin = new JSONObject();
            sensorAlertSettingObjMin.put("sms", "?");
            sensorAlertSettingObjMin.put("email", "?");
            sensorAlertSettingObjMin.put("notification", "?");
            sensorAlertSettingObjMin.put("alarm", "?");
            sensorAlertSettingObjMin.put("level", "?");

            JSONObject sensorAlertSettingObjMax = new JSONObject();
            sensorAlertSettingObjMax.put("sms", "?");
            sensorAlertSettingObjMax.put("email", "?");
            sensorAlertSettingObjMax.put("notification", "?");
            sensorAlertSettingObjMax.put("alarm", "?");
            sensorAlertSettingObjMax.put("level", "?");

            sensorAlertSettingObj.put("min", sensorAlertSettingObjMin);
            sensorAlertSettingObj.put("max", sensorAlertSettingObjMax);

            jsonMain.put("alerts", sensorAlertSettingObj);

            // The reply is not matched against this tag; any top-level key in the reply is applied
            // to this sensor.
            json.put(sensor.getTag(), jsonMain);
            BusCom com = new BusCom(activity, AppSettingsSmartLiving.getUuid());
            // The progress dialog is dismissed only inside this response handler. onPostExecute
            // leaves it alone, so a request that never answers leaves the dialog showing.
            com.GetControllerInstanceInfo(json, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                @Override
                public void onCallback(Object object, String message) {
                    JSONObject resp_jsonObj = (JSONObject) object;

                    Iterator keys = resp_jsonObj.keys();

                    try {
                        // Every top-level key updates the same sensor, so with several keys the
                        // later ones overwrite the earlier values.
                        while (keys.hasNext()) {
                            Object k = keys.next();

                            // Every top-level value must be an object. Anything else throws, which
                            // skips the callback.
                            JSONObject obj = resp_jsonObj.getJSONObject((String) k);

                            if (obj.has("type")) {
                                // type and Lux are read as strings and parsed, so a non-numeric
                                // value throws into the catch below.
                                sensor.setType(Integer.valueOf(obj.getString("type")));
                            } if (obj.has("Lux")) {
                                sensor.setLuxValue(Integer.valueOf(obj.getString("Lux")));
                            }
                            if (obj.has("state")) {
                                // equals compares against the string "1", so only that string sets
                                // the status true. Any other value, including a JSON number, sets
                                // it false.
                                if (obj.get("state").equals("1")) {
                                    sensor.setStatus(true);
                                } else {
                                    sensor.setStatus(false);
                                }
                            }
                            if (obj.has("status")) {
                                // getInt accepts either a number or a numeric string.
                                sensor.setCurrentValue(obj.getInt("status"));
                            }
                            if (obj.has("alerts")) {
                                JSONObject objalerts = obj.getJSONObject("alerts");
                                if (objalerts.has("min")) {
                                    // min and max must each carry all five keys, because getString
                                    // throws on a missing one. Each flag is true only for "1", and
                                    // the level is kept as text.
                                    JSONObject objalertsmin = objalerts.getJSONObject("min");
                                    if (objalertsmin.getString("sms").equals("1")) {
                                        sensor.setAlertMinSms(true);
                                    } else {
                                        sensor.setAlertMinSms(false);
                                    }

                                    if (objalertsmin.getString("email").equals("1")) {
                                        sensor.setAlertMinemail(true);
                                    } else {
                                        sensor.setAlertMinemail(false);
                                    }

                                    if (objalertsmin.getString("notification").equals("1")) {
                                        sensor.setAlertMinNotification(true);
                                    } else {
                                        sensor.setAlertMinNotification(false);
                                    }

                                    if (objalertsmin.getString("alarm").equals("1")) {
                                        sensor.setAlertMinAlarm(true);
                                    } else {
                                        sensor.setAlertMinAlarm(false);
                                    }
                                    sensor.setAlertMinLevel(objalertsmin.getString("level"));

                                }
                                if (objalerts.has("max")) {
                                    JSONObject objalertsmax = objalerts.getJSONObject("max");
                                    if (objalertsmax.getString("sms").equals("1")) {
                                        sensor.setAlertMaxSms(true);
                                    } else {
                                        sensor.setAlertMaxSms(false);
                                    }

                                    if (objalertsmax.getString("email").equals("1")) {
                                        sensor.setAlertMaxemail(true);
                                    } else {
                                        sensor.setAlertMaxemail(false);
                                    }

                                    if (objalertsmax.getString("notification").equals("1")) {
                                        sensor.setAlertMaxNotification(true);
                                    } else {
                                        sensor.setAlertMaxNotification(false);
                                    }

                                    if (objalertsmax.getString("alarm").equals("1")) {
                                        sensor.setAlertMaxAlarm(true);
                                    } else {
                                        sensor.setAlertMaxAlarm(false);
                                    }
                                    sensor.setAlertMaxLevel(objalertsmax.getString("level"));
                                }

                            }
                        }

                        // The dialog is closed before the caller's callback runs, so it is already
                        // gone when the caller reacts.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if(callBack!=null){
                            callBack.onCallback(sensor, "");
                        }

                    } catch (Exception ex) {
                        // The progress dialog closes. The sensor may be left partly updated, and
                        // the callback is not called.
                        Log.d("jordan", "Exception  :::" + ex.toString());
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });


        } catch (Exception ex) {
            // A failure while building or sending the request is only printed; neither the dismiss
            // nor the callback runs.
            ex.printStackTrace();
        }
        // Always null, and onPostExecute ignores it.
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {

    }

}

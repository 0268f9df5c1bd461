/*
 * Pushes a sensor's new value and alert limits to the controller, then copies the controller's
 * reply back into the same Sensor object. doInBackground builds a JSON request keyed by the
 * sensor's tag that holds only the fields given, and sends it with
 * BusCom.GetControllerInstanceInfo. The reply callback updates the sensor's alert levels and
 * current value. onPostExecute closes the optional progress dialog and passes the sensor to the
 * caller's callback.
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

public class SetSensorValue extends AsyncTask {
    private ProgressDialog progressDialog = null;
    private boolean isShowProgressDialog;
    private String alertMaxLevel;
    private String alertMinLevel;
    private String isAlertEmailOnMaxValue;
    private String isAlertEmailOnMinValue;
    private FragmentActivity activity;
    private String currentLevel;
    private Sensor sensor;
    private CallBack callBack;


    /**
     * The parameters list the min level before the max level but the max email before the min
     * email. Fields are stored by name, so callers must follow this exact order.
     */
    public SetSensorValue(FragmentActivity activity, boolean isShowProgressDialog, String alertMinLevel, String alertMaxLevel, String isAlertEmailOnMaxValue, String isAlertEmailOnMinValue, String currentLevel,Sensor sensor, CallBack callBack) {
        this.isShowProgressDialog = isShowProgressDialog;
        this.alertMaxLevel = alertMaxLevel;
        this.alertMinLevel = alertMinLevel;
        this.isAlertEmailOnMaxValue = isAlertEmailOnMaxValue;
        this.isAlertEmailOnMinValue = isAlertEmailOnMinValue;
        this.currentLevel = currentLevel;
        this.activity = activity;
        this.sensor=sensor;
        this.callBack=callBack;
    }

    @Override
    protected void onPreExecute() {
        if(isShowProgressDialog) {
            progressDialog = CommonDialogUtils.createProgressDialog(activity);
        }
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            JSONObject request = new JSONObject();
            JSONObject updateValue = new JSONObject();
            JSONObject alertsValues = new JSONObject();

            // Null or empty strings are left out, so the request only carries what was supplied.
            if (alertMinLevel != null && alertMinLevel.length() > 0) {
                JSONObject min = new JSONObject();
                min.put("level", alertMinLevel);
                alertsValues.put("min", min);
            }
            if (currentLevel != null && currentLevel.length() > 0) {
                updateValue.put("status", currentLevel);
            }
            if (isAlertEmailOnMinValue != null && isAlertEmailOnMinValue.length() > 0) {
                // The email joins the min object made for the level when one exists; with no
                // level, the min object holds only the email.
                JSONObject min = alertsValues.has("min") ? alertsValues.getJSONObject("min") : new JSONObject();
                min.put("email", isAlertEmailOnMinValue);
                alertsValues.put("min", min);
            }
            if (alertMaxLevel != null && alertMaxLevel.length() > 0) {
                JSONObject max = new JSONObject();
                max.put("level", alertMaxLevel);
                alertsValues.put("max", max);
            }
            if (isAlertEmailOnMaxValue != null && isAlertEmailOnMaxValue.length() > 0) {
                // Same merge as for min: the email joins the max object built for the level, or
                // starts a new one.
                JSONObject max = alertsValues.has("max") ? alertsValues.getJSONObject("max") : new JSONObject();
                max.put("email", isAlertEmailOnMaxValue);
                alertsValues.put("max", max);
            }
            // Alerts are added only when non-empty. For example, min level "10" and min email
            // "true" with nothing else gives
            // {tag:{"alerts":{"min":{"level":"10","email":"true"}}}}; with no fields at all, the
            // request is {tag:{}}.
            if (alertsValues.length() > 0) {
                updateValue.put("alerts", alertsValues);
            }
            request.put(sensor.getTag(), updateValue);
            BusCom busCom = new BusCom(activity, AppSettingsSmartLiving.getUuid());
            // The controller address and uuid come from app settings, not from the sensor.
            busCom.GetControllerInstanceInfo(request, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                @Override
                public void onCallback(Object object, String status) {
                    // The reply object is cast to JSONObject, so the callback expects that type.
                    JSONObject instanceInfo = (JSONObject) object;
                    Iterator<String> keys = instanceInfo.keys();
                    // A parse error ends the loop and is only logged; values already copied into
                    // the sensor stay changed.
                    try{
                        while (keys.hasNext()){
                            // Every key in the reply writes into this task's single sensor, so
                            // with several keys the last one read decides the stored values.
                            String sensorTag = keys.next();
                            JSONObject sensorInfo = instanceInfo.getJSONObject(sensorTag);
                            if(sensorInfo.has("alerts")){
                                JSONObject alerts = sensorInfo.getJSONObject("alerts");
                                if(alerts.has("min")){
                                    JSONObject min = alerts.getJSONObject("min");
                                    sensor.setAlertMinLevel(min.getString("level"));
                                }
                                if(alerts.has("max")){
                                    JSONObject max = alerts.getJSONObject("max");
                                    sensor.setAlertMaxLevel(max.getString("level"));
                                }
                            }
                            if(sensorInfo.has("status")){
                               // getInt also accepts a numeric string, so a status sent back as
                               // text such as "5" still reads as 5.
                               sensor.setCurrentValue(sensorInfo.getInt("status"));
                            }
                        }
                    }catch (Exception e){Log.d("SensorDebug","Exception  :::"+e.toString());}

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The sensor is passed whether or not the request succeeded, holding whatever values the
        // reply callback has set by then.
        if (callBack != null) {
            callBack.onCallback(sensor, "");
        }
    }
}

/*
 * Keeps a single MQTT client inside an Android service, subscribes to topics handed in through
 * start intents, and turns device-status messages into node updates for the app. onCreate connects
 * at once. onStartCommand reads a "topic" extra, drops earlier subscriptions when the topic's
 * customer segment changes, then subscribes either immediately or after a fresh connect reports
 * success. Each incoming message is parsed on its own new thread, which writes every node's value
 * through Utils and reposts the shared group data so its observers refresh. The subscribed-topic
 * list and last customer id are static, and a "release" extra or onDestroy unsubscribes
 * everything.
 */
package in.org.garnoria.slbus.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.garnoria.apps.core.AppSettings;
import com.garnoria.apps.ui.DialogActionCallBack;

import in.org.garnoria.slbus.common.Utils;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONObject;

public class MqttService extends Service {
    /**
     * Returned from onBind so bound components can reach this instance through
     * MyBinder.getService.
     */
    private final IBinder iBinder = new MyBinder();
    private final String TAG = "MqttService";
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Static, so the list is shared by every instance in the process and outlives a single service
     * instance. removeAllSubscription replaces it with a new empty list.
     */
    private static List<String> subscribedTo = new ArrayList<>();
    /**
     * Customer segment of the last topic received; onStartCommand compares the next topic against
     * it to decide whether old subscriptions are dropped.
     */
    private static String subscribedCustomerId;

    /**
     * Counts forced-disconnect reconnects in the connect failure path. Only onDestroy sets it back
     * to zero.
     */
    private int retryCount = 0;

    public MqttService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
       // No callback is passed, so the outcome of this first connect is only logged.
       connectMqtt(null);
    }

    /**
     * Each node needs an int "ad" address and a string "vl" value with any percent sign removed,
     * e.g. "75%" becomes 75. A node that fails to parse is logged, and the loop moves on to the
     * next node.
     */
    private void updateNodeStatus(JSONArray nodes, String uuid) {
        for (int i = 0; i < nodes.length(); i++) {
            try {
                JSONObject node = nodes.getJSONObject(i);
                int addr = node.getInt("ad");
                String state = node.getString("vl");
                state = state.replace("%", "");
                Utils.updateUserAppNodeStatus(addr, Integer.parseInt(state), uuid,AppSettingsSmartLiving.getDeviceIpAddress());
            } catch (Exception e) {
                Log.e(TAG, "updateNodeStatus: " + e.getMessage());
            }
        }
    }

    /**
     * Returns early while the group data or its value is null, so messages arriving before it is
     * loaded are dropped. The expected shape is devsts.status == "pass" with islands[0].nodes;
     * only the first island is read, and any other status changes nothing.
     */
    protected void parseAndUpdateApp(String data, String customerId, String uuid) {
        try {
            if (GroupsSelectionFragment.finalGroupData == null || GroupsSelectionFragment.finalGroupData.getValue() == null) {
                return;
            }
            JSONObject msg = new JSONObject(data);
            if (msg.has("devsts")) {
                JSONObject status = msg.getJSONObject("devsts");
                if (status.has("status")) {
                    String statusValue = status.getString("status");
                    if (statusValue.equals("pass")) {
                        JSONArray islands = status.getJSONArray("islands");
                        JSONObject island = islands.getJSONObject(0);
                        JSONArray nodes = island.getJSONArray("nodes");
                        updateNodeStatus(nodes, uuid);
                        // Posting the unchanged value notifies observers after the node updates;
                        // postValue is used because this runs on a worker thread.
                        GroupsSelectionFragment.finalGroupData.postValue(GroupsSelectionFragment.finalGroupData.getValue());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseAndUpdateForUserApp: " + e.getMessage());
        }
    }

    private void subscribeMqtt(String topic) {
        try {
            // QoS 1. Parsing is moved off the client callback onto a new thread per message.
            mqttAndroidClient.subscribe(topic, 1, (messageTopic, message) -> {
                        // For a topic "a/b/C/U", parts[2] is "C" (passed as customerId) and
                        // parts[3] is "U" (the uuid). A topic with fewer than four segments makes
                        // the index throw inside the listener.
                        String parts[] = messageTopic.split("/");
                        new Thread(() -> {
                            String data = message.toString();
                            parseAndUpdateApp(data, parts[2], parts[3]);
                        }).start();


                    }
            );
            // The topic is recorded only if subscribe returned without throwing.
            subscribedTo.add(topic);
        } catch (Exception e) {
            Log.e(TAG, "subscribeMqtt: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    private void removeAllSubscription() {
        // A topic is unsubscribed only while the client exists and is connected. The list is
        // cleared afterwards either way, so topics skipped here are no longer tracked.
        for (int i = 0; i < subscribedTo.size(); i++) {
            try {
                if (mqttAndroidClient != null) {
                    if (mqttAndroidClient.isConnected()) {
                        mqttAndroidClient.unsubscribe(subscribedTo.get(i));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "removeAllSubscription: " + e.getMessage());
            }
        }
        subscribedTo = new ArrayList<>();
    }

    /**
     * Builds a new client on every call, with a client id made from the current epoch
     * milliseconds, so successive connects use different ids.
     */
    private void connectMqtt(DialogActionCallBack dialogActionCallBack){
        if (mqttAndroidClient != null) { // the client a pending connect or a retry leaves
            mqttAndroidClient.unregisterResources();
            mqttAndroidClient.close();
        }
        // The broker URL comes from AppSettings, with the built-in string used only when no value
        // is stored.
        mqttAndroidClient = new MqttAndroidClient(
                getApplicationContext(),
                AppSettings.getString(AppSettings.MQTT_BROKER_URL, "tcp://mqtt.broker.example:1883"),
                String.format("VadMqttClient%d", new Date().getTime())
        );

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect lets the client restore a dropped link by itself. cleanSession false
        // asks the broker to keep session state for this client id.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(false);
        try {
                mqttAndroidClient.connect(
                        mqttConnectOptions,
                        null,
                        new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                // The caller's subscribe step in onStartCommand waits for this
                                // "success" string.
                                if (dialogActionCallBack != null) dialogActionCallBack.onDialogActionCallBack(null, "success");
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                try {
                                    // Only a "Client is connected" failure triggers the forced
                                    // disconnect and retry. With retryCount 0 through 4 it
                                    // reconnects and then increments. At 5 it reports "failed" and
                                    // returns, provided a callback exists.
                                    if (Objects.equals(exception.getMessage(), "Client is connected")) {
                                        try {
                                            mqttAndroidClient.disconnectForcibly();
                                            if(retryCount<5){
                                                // The recursive call closes the current client
                                                // before building a new one, as the check at the top
                                                // of connectMqtt does.
                                                connectMqtt(dialogActionCallBack);
                                            }else{
                                                if (dialogActionCallBack != null) {
                                                    dialogActionCallBack.onDialogActionCallBack(null, "failed");
                                                    return;
                                                }
                                            }
                                            retryCount++;
                                        } catch (MqttException e) {
                                            Log.i(TAG, "onFailure: Unable to disconnect");
                                        }

                                    }
                                    // Any other failure is reported as "fail", a different string
                                    // from the "failed" sent when retries run out.
                                    if (dialogActionCallBack != null) dialogActionCallBack.onDialogActionCallBack(null, "fail");
                                    Log.i(TAG, "onFailure: ");


                                } catch (Exception e) {
                                    Log.e(TAG, "onFailure: " + e.getMessage());
                                }
                            }
                        }
                );
        } catch (MqttException e) {
            Log.e(TAG, "connectMqtt: unable to connect mqtt");
        }catch (Exception e){
            Log.e(TAG, "connectMqtt: permission not provided");
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (intent.hasExtra("topic")) {
                String topic = intent.getStringExtra("topic");
                String customerId = "";
                if (topic != null && !topic.equals("")) {
                    // The customer is the third segment; for "x/y/C42/U" it is "C42". A different
                    // customer clears every earlier subscription before the new topic is added.
                    customerId = topic.split("/")[2];
                    if(!Objects.equals(customerId, subscribedCustomerId)){
                       removeAllSubscription();
                    }
                    subscribedCustomerId = customerId;
                    // Relies on the client created in onCreate; after onDestroy sets it to null
                    // this call would throw.
                    if (mqttAndroidClient.isConnected()) {
                        subscribeMqtt(topic);
                    }else{
                        // The topic is subscribed only when the new connect reports "success"; any
                        // other status leaves it unsubscribed.
                        connectMqtt((data,status)->{
                            if(Objects.equals(status, "success")) {
                                subscribeMqtt(topic);
                            }
                        });
                    }

                }
            }
            // Unsubscribes all topics but keeps the connection open for later start commands.
            if (intent.hasExtra("release")){
                    if (mqttAndroidClient != null) {
                        removeAllSubscription();
                    }
            }

        }

        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above tolerates.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Starts the reconnect budget fresh if the service is created again.
        retryCount = 0;
        try {
            removeAllSubscription();
            if (mqttAndroidClient != null) {
                if (mqttAndroidClient.isConnected()) {
                    mqttAndroidClient.disconnect();
                }
            }
        } catch (MqttException e) {
            Log.e(TAG, "onDestroy: " + e.getMessage());
        }

        // Drops the client so that a later connectMqtt does not try to close it again.
        mqttAndroidClient = null;
    }

    public class MyBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

}

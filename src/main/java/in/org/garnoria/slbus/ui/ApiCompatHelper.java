/*
 * Static pass-throughs that forward receiver registration, permission checks and permission
 * requests to the given service or activity and return the framework's result unchanged, so
 * callers make the call without touching the framework method directly.
 */
package in.org.garnoria.slbus.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.eclipse.paho.android.service.MqttService;

public final class ApiCompatHelper {
    /**
     * The flags value goes unchanged to the three-argument Context.registerReceiver overload,
     * which takes receiver flags such as RECEIVER_EXPORTED.
     */
    public static Intent registerReceiver(
            MqttService service,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    public static int checkSelfPermission( SetupProvManual activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermissions(
            MapActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(
            SetupProvManual activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

package in.org.garnoria.slbus.ui;

import android.app.Application;

import com.garnoria.apps.core.Idm;
import com.google.firebase.FirebaseApp;

import in.org.garnoria.slbus.model.DeviceInfo;

/**
 * The app's Application. It gives Idm the application context, so the settings work in services
 * started without a screen, and starts Firebase from the google_app_id, google_api_key and
 * project_id strings. It also keeps the diagnostic info of the last device asked.
 */
public class SmarLivingApplication extends Application {

    private DeviceInfo deviceInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        Idm.setContext(getApplicationContext());
        FirebaseApp.initializeApp(this);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}

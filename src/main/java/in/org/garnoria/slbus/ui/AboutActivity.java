/*
 * Builds a fixed information screen in onCreate. It hides the settings button, makes the close
 * button finish the activity, and writes one text block from the package version and the values
 * held in AppSettingsSmartLiving. The text is built only once, so it does not change if the
 * settings change while the screen is open.
 */
package in.org.garnoria.slbus.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;

/**
 * App information: the app version and the details stored for the current controller (name, site,
 * firmware, uuid, MAC and IP address).
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // This screen has no settings of its own, so the shared title bar's settings button is
        // removed.
        findViewById(R.id.settingBtn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.appTitle)).setText(R.string.app_name);
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());

        String version;
        try {
            // Flag 0 asks the package manager for the basic package info only, which is enough to
            // read the version name.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the app's own package fails, the screen shows "-" as the version.
            version = "-";
        }
        ((TextView) findViewById(R.id.aboutInfoTv)).setText(
                "App version: " + version
                        + "\n\nDevice name: " + AppSettingsSmartLiving.getDname()
                        + "\nSite: " + AppSettingsSmartLiving.getSname()
                        + "\nFirmware: " + AppSettingsSmartLiving.getFwVar()
                        + "\nUUID: " + AppSettingsSmartLiving.getUuid()
                        + "\nMAC: " + AppSettingsSmartLiving.getMacAddress()
                        + "\nIP address: " + AppSettingsSmartLiving.getDeviceIpAddress());
    }
}

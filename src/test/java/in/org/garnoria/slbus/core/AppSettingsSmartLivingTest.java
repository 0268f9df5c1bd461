/*
 * Checks that AppSettingsSmartLiving keeps application data in two separate slots, one for cloud
 * login and one for local login, with the cloud-login flag choosing which slot getApplicationData
 * and setApplicationData use. A first assertion confirms that Idm holds the Robolectric
 * application as its context.
 */
package in.org.garnoria.slbus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.garnoria.apps.core.Idm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings are reached through the context the application hands Idm at start. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsSmartLivingTest {

    @Test
    public void applicationDataIsKeptApartForCloudAndLocalLogin() {
        // This runs first, so a wrong context fails here instead of showing up as confusing value
        // mismatches below.
        assertSame(RuntimeEnvironment.getApplication(), Idm.getContext());
        AppSettingsSmartLiving.setCloudLogin(false);
        AppSettingsSmartLiving.setApplicationData("local groups");
        AppSettingsSmartLiving.setCloudLogin(true);

        // With cloud login on, the value stored under local login is hidden; nothing has been
        // stored for cloud yet, so the result is null.
        assertNull(AppSettingsSmartLiving.getApplicationData());
        AppSettingsSmartLiving.setApplicationData("cloud groups");
        assertEquals("cloud groups", AppSettingsSmartLiving.getApplicationData());

        AppSettingsSmartLiving.setCloudLogin(false);
        // Switching back brings the local value back, untouched by the cloud write.
        assertEquals("local groups", AppSettingsSmartLiving.getApplicationData());
    }
}

/*
 * Checks that the login screen's forgot-password button opens WebViewActivity on the cloud address
 * from AppSettings with /account/forgot appended, by building the activity from the recorded
 * Intent and reading the WebView's last loaded URL.
 */
package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.slbus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loginOptionOpensItsAccountPageOnTheCloud() {
        AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:8765");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPwdBtn).performClick();
        // The Intent the button started is used to build WebViewActivity, so the URL checked is
        // the one the login screen passed on.
        Intent start = shadowOf(login).getNextStartedActivity();

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();

        WebView webView = page.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:8765/account/forgot", shadowOf(webView).getLastLoadedUrl());
    }
}

package in.org.garnoria.slbus.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.slbus.R;

/**
 * Shows the cloud account page for the "option" extra: "create" (new account), "change"
 * (change password) or "forgot" (forgotten password). The page is /account/&lt;option&gt; on the cloud
 * server.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String option = getIntent().getStringExtra("option");
        findViewById(R.id.settingBtn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.appTitle)).setText("create".equals(option) ? "Create Account"
                : "change".equals(option) ? "Change Password" : "Forgot Password");
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.webView);
        // Links stay in this view rather than opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppSettings.getString(AppSettings.CLOUD_ADDRESS, BusCom.CLOUD_URL) + "/account/" + option);
    }
}

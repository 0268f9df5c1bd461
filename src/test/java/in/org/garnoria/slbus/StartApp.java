package in.org.garnoria.slbus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.ui.SettingActivity;
import in.org.garnoria.stubs.CloudServer;
import in.org.garnoria.stubs.Mosquitto;
import in.org.garnoria.stubs.SLBusController;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the broker and the stand-ins on 127.0.0.1, points the app's
 * settings at them, opens the launcher (SettingActivity) under Robolectric, prints what the screen
 * shows and saves a screenshot as target/start-screen.png. Not one of the tests: Surefire runs it
 * only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Mosquitto broker = new Mosquitto();
        CloudServer cloud = new CloudServer(broker.url);
        SLBusController controller = new SLBusController(80, 3000);
        try {
            AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:" + cloud.start());
            controller.start();
            cloud.connectController("http://127.0.0.1/slbus/cmd");
            AppSettings.setString(AppSettings.MQTT_BROKER_URL, broker.url);
            AppSettings.setString(AppSettings.DNSSD_ADDRESS, "127.0.0.1");
            AppSettings.setString(AppSettings.UDP_LISTEN_ADDRESS, "127.0.0.1");
            AppSettings.setString(AppSettings.INTERNET_CHECK_HOST, "127.0.0.1");
            AppSettings.setString(AppSettings.INTERNET_CHECK_HOST_2, "127.0.0.1");

            AppSettingsSmartLiving.setFirebaseUserId("installation-1"); // as after an earlier start: Firebase's server is out of reach
            Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            StringBuilder shown = new StringBuilder();
            describe(screen, shown);
            System.out.println("The launcher shows:\n" + shown);

            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            controller.stop();
            cloud.stop();
            broker.stop();
        }
    }

    /** The visible texts: the title first, then each labelled control, in layout order. */
    private static void describe(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}

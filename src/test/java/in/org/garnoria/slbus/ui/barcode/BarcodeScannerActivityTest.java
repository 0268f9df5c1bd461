/*
 * Follows device registration from a QR picture: the settings screen's register option starts
 * BarcodeScannerActivity, which asks the camera for a picture. The test answers that request with
 * a generated QR bitmap and checks that RegisterDeviceActivity is started with the user's email
 * and the encoded UUID. qrPicture builds the bitmap with ZXing.
 */
package in.org.garnoria.slbus.ui.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.ui.RegisterDeviceActivity;
import in.org.garnoria.slbus.ui.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {

    private static final String UUID = "SLBUS0001SITE001A4CF12B3C4D5";

    @Test
    public void qrPictureFromTheCameraRegistersThatUuid() throws WriterException {
        // These settings give the settings screen a signed-in cloud user, whose name later comes
        // back as the email extra.
        AppSettingsSmartLiving.setUserName("user@home.example");
        AppSettingsSmartLiving.setCloudLogin(true);
        AppSettingsSmartLiving.setDeviceIpAddress("/127.0.0.1");
        AppSettingsSmartLiving.setFirebaseUserId("installation-1"); // as after an earlier start: Firebase's server is out of reach
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.registerBtn).performClick();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_in);
        // Picks the second entry of the dialog's option list, which starts the scanner.
        options.performItemClick(null, 1, 1);
        Intent start = shadowOf(setting).getNextStartedActivity();

        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, start).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's answer is faked by delivering a result with the bitmap under "data", the
        // extra in which an image capture returns its thumbnail.
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", qrPicture(UUID)));

        Intent register = shadowOf(scanner).getNextStartedActivity();
        assertEquals(RegisterDeviceActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("user@home.example", register.getExtras().getString("email"));
        // The scanned text becomes the only entry of device_list.
        assertArrayEquals(new String[]{UUID}, register.getExtras().getStringArray("device_list"));
    }

    private static Bitmap qrPicture(String text) throws WriterException {
        // encode returns a 160 by 160 matrix where true marks a dark module, quiet zone included.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        int[] pixels = new int[160 * 160];
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                // Pixels are row-major, so column x of row y lands at y*160+x; for example x=3,
                // y=2 gives 323.
                pixels[y * 160 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, 160, 160, Bitmap.Config.ARGB_8888);
    }
}

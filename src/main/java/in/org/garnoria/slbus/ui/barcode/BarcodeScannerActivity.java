/*
 * Lets the user photograph a device's QR code with the system camera app and turns the code's text
 * into a registration request. onCreate launches the camera at once, and the scan button launches
 * it again after a failed attempt. Every photo comes back through onActivityResult, which decodes
 * it with ZXing in readQrCode. A photo with no readable code keeps this screen open with a retry
 * message. A decoded code starts RegisterDeviceActivity and closes this screen.
 */
package in.org.garnoria.slbus.ui.barcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.ui.BaseActivity;
import in.org.garnoria.slbus.ui.RegisterDeviceActivity;

import java.util.Collections;

/**
 * Registers a device by its QR code: the camera app takes a picture of the code, the code is read
 * from it, and its text (the device uuid) goes to RegisterDeviceActivity with the user's e-mail.
 */
public class BarcodeScannerActivity extends BaseActivity {

    /**
     * Tags the camera request so onActivityResult can tell its result from any other.
     */
    private static final int ACTION_REQUEST_CAMERA = 101;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        // getStringExtra gives null when the launching intent has no "email" extra, and that null
        // is passed on unchanged.
        email = getIntent().getStringExtra("email");

        findViewById(R.id.settingBtn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.appTitle)).setText("Device Registration");
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
        findViewById(R.id.scanBtn).setOnClickListener(v -> openCamera());
        // The camera opens without waiting for a tap.
        openCamera();
    }

    private void openCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ACTION_REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or an empty result returns silently and leaves the screen as it was.
        if (requestCode != ACTION_REQUEST_CAMERA || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        // With no output file given, ACTION_IMAGE_CAPTURE returns only a small thumbnail Bitmap in
        // the "data" extra, so the code must be readable at that size.
        String uuid = readQrCode((Bitmap) data.getExtras().get("data"));
        if (uuid == null) {
            ((TextView) findViewById(R.id.scanStatusTv)).setText("No QR code found, please try again");
            return;
        }
        Intent intent = new Intent(this, RegisterDeviceActivity.class);
        intent.putExtra("email", email);
        // RegisterDeviceActivity takes an array, so the single scanned uuid goes in as a
        // one-element array.
        intent.putExtra("device_list", new String[]{uuid});
        startActivity(intent);
        finish();
    }

    /**
     * The text of the QR code in the picture, or null when none can be read.
     */
    private static String readQrCode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Holds one ARGB int per pixel, so a 160x120 thumbnail gives 19200 ints. getPixels uses
        // the width as the row stride.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Pixels are turned into luminance, then into black and white by HybridBinarizer, which is
        // what QRCodeReader reads.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // TRY_HARDER trades speed for a better chance on small or blurry pictures. trim strips
            // whitespace around the uuid text.
            return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText().trim();
        } catch (ReaderException e) {
            return null;
        }
    }
}

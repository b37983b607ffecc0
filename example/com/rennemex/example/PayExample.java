/*
 * Builds one no-card order inside the test, then advances the main looper in two phases: first
 * until the QR view holds a bitmap, then until the screen finishes. Between the two, scan decodes
 * the bitmap and fetches its URL over the network. That fetch is what lets the order move on. The
 * server is stopped in the finally block, so it is stopped even when a step throws.
 */
package com.rennemex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.stub.PayServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * A host app's part, run under Robolectric: starts the payment server stand-in, inits the SDK,
 * opens NoCardActivity for a WeChat (WK_002) order, scans its QR code as the payer and prints the
 * result that the screen hands back. Run it with: mvn -q test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void run() throws Exception {
        // Started before the SDK is initialised, so it is already listening when the screen sends
        // its first request.
        PayServerStub server = new PayServerStub(18090);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            RenneMexPay.getInstance().init(app, true);
            PayInfo payInfo = new PayInfo();
            payInfo.setBizCode("WK_002");
            payInfo.setPayType("WX");
            payInfo.setAppType("example");
            payInfo.setOrgCode("ORG1");
            payInfo.setMerchantCode("M100");
            payInfo.setMerchantName("Corner Shop");
            // The clock suffix gives each run a new order id, "SO" followed by the current epoch
            // milliseconds.
            payInfo.setSysOrderId("SO" + System.currentTimeMillis());
            // PayInfo is Serializable, so it can ride in the intent under PAY_PAY_INFO, the same
            // key NoCardSwiperActivity reads back.
            Intent intent = new Intent(app, NoCardActivity.class).putExtra(RenneMexPay.PAY_PAY_INFO, payInfo);
            // setup() takes the activity through create, start and resume before the loops below
            // run.
            NoCardActivity screen = Robolectric.buildActivity(NoCardActivity.class, intent).setup().get();

            ImageView qrCode = screen.findViewById(R.id.pay_sdk_qr_show);
            // Each pass runs the main-looper tasks that are due without moving the clock, then
            // sleeps, so answers from other threads can post the image.
            while (!(qrCode.getDrawable() instanceof BitmapDrawable)) {
                runMainLooper(Duration.ZERO);
            }
            System.out.println("payer scans the QR code: " + scan(((BitmapDrawable) qrCode.getDrawable()).getBitmap()));
            // Here each pass moves the clock one second, so work the screen posts with a delay
            // gets to run until it finishes itself.
            while (!screen.isFinishing()) {
                runMainLooper(Duration.ofSeconds(1));
            }
            // The result code and the PAY_MSG extra are the ones the screen set before finishing.
            System.out.println("result " + shadowOf(screen).getResultCode() + ": "
                    + shadowOf(screen).getResultIntent().getStringExtra(RenneMexPay.PAY_MSG));
        } finally {
            server.stop();
        }
    }

    /**
     * idleFor runs every main-looper task due within time and advances Robolectric's clock by that
     * much. The real 50 ms sleep then gives other threads time to post their results back to the
     * looper.
     */
    private static void runMainLooper(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Thread.sleep(50);
    }

    /**
     * The payer's part: reads the QR code off the screen and opens its URL.
     */
    public static String scan(Bitmap qrCode) throws Exception {
        // Copies the bitmap to ARGB ints, one per pixel, row by row with stride width.
        int width = qrCode.getWidth();
        int height = qrCode.getHeight();
        int[] pixels = new int[width * height];
        qrCode.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // transparent is the white ground of the printed code
            pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
        }
        // HybridBinarizer thresholds the luminance and QRCodeReader decodes it, throwing when no
        // code is found. The decoded text is used as a URL.
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        // The reply body is read whole and returned as UTF-8 text; the stream is closed by the try
        // block.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

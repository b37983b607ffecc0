/*
 * Drives NoCardActivity end to end under Robolectric against the PayServerStub that the class rule
 * runs. There is one test for each way a no-card payment can end: paid by a scan of its QR code,
 * failed while the server can't be reached, cancelled by Back, paid at once with an auth code, or
 * refused for lack of one. Each test opens the screen with a fresh PayInfo from TestHost, steps
 * the main looper until the activity finishes, and reads the JSON the activity put under PAY_MSG
 * in its result Intent.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.example.PayExample;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoCardPayTest {
    /**
     * One server serves every test in the class and keeps their orders between tests, which is why
     * each PayInfo carries its own sysOrderId.
     */
    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    /**
     * SDK init comes first, then the screen is started through create, start and resume, with the
     * PayInfo as the intent extra the activity reads.
     */
    private static NoCardActivity open(PayInfo payInfo) {
        RenneMexPay.getInstance().init(RuntimeEnvironment.getApplication(), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoCardActivity.class).putExtra(RenneMexPay.PAY_PAY_INFO, payInfo);
        return Robolectric.buildActivity(NoCardActivity.class, intent).setup().get();
    }

    @Test
    public void qrOrderIsPaidByThePayersScan() throws Exception {
        NoCardActivity activity = open(TestHost.payInfo("WK_002", "M1"));
        ImageView qr = activity.findViewById(R.id.pay_sdk_qr_show);
        // The QR bitmap appears only after the order reply has come back from the server, so both
        // waits step the looper rather than checking once.
        TestHost.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        // The activity must still be open here: the order exists but is unpaid, so PayServerStub
        // answers a status query with respCode OPQ84 and no result is set.
        TestHost.waitFor(() -> "交易处理中".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());

        // When an order's QR URL is fetched, PayServerStub marks that order paid and answers code
        // 0000; this assertion expects the scan's answer to contain that code.
        assertTrue(PayExample.scan(((BitmapDrawable) qr.getDrawable()).getBitmap()).contains("0000"));
        // This moves the paused looper's clock three seconds ahead, so any work the activity
        // posted with up to that delay runs now instead of after a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestHost.waitFor(activity::isFinishing);
        assertEquals(RenneMexPay.RESULT_CODE_NO_CARD_PAY, shadowOf(activity).getResultCode());
        assertEquals("0000", resultBody(activity).getJSONObject("data").getString("respCode"));
    }

    @Test
    public void failedPollEndsWithItsError() throws Exception {
        NoCardActivity activity = open(TestHost.payInfo("WK_004", "M1"));
        // The saved value is put back in finally because the static field is shared by every later
        // test in the JVM. Without that, a timeout here would leave them sending to the dead port.
        String transUrl = PayApi.transUrl;
        // Nothing normally listens on loopback port 1, so requests sent there fail to connect. The
        // swap comes after open, once the screen has started against the real address.
        PayApi.transUrl = "http://127.0.0.1:1/";
        try {
            // Each round moves the clock three seconds and runs what falls due, so delayed retries
            // keep firing until the activity gives up and finishes.
            TestHost.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                return activity.isFinishing();
            });
        } finally {
            PayApi.transUrl = transUrl;
        }
        assertEquals("SDK02", resultBody(activity).getString("code"));
    }

    @Test
    public void backCancelsWithSdk01() throws Exception {
        PayInfo payInfo = TestHost.payInfo("WK_003", "M1");
        NoCardActivity activity = open(payInfo);
        // Back alone sets the result and finishes, with no looper step, so the checks can follow
        // at once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        JSONObject body = resultBody(activity);
        assertEquals("SDK01", body.getString("code"));
        assertEquals(payInfo.getPayType(), body.getString("payType"));
    }

    @Test
    public void unionQrPayWithAuthCodeIsPaid() throws Exception {
        PayInfo payInfo = TestHost.payInfo("WK_014", "M1");
        // With an auth code, PayServerStub creates the WK_014 order already paid and puts respCode
        // 0000 in its data. The screen therefore finishes without any scan.
        payInfo.setAuthCode("134567890123456789");
        NoCardActivity activity = open(payInfo);
        TestHost.waitFor(activity::isFinishing);
        assertEquals(RenneMexPay.RESULT_CODE_NO_CARD_PAY, shadowOf(activity).getResultCode());
        JSONObject body = resultBody(activity);
        assertEquals("0000", body.getJSONObject("data").getString("respCode"));
        assertEquals(payInfo.getSysOrderId(), body.getJSONObject("data").getString("sysOrderId"));

        // A second PayInfo is needed because PayServerStub refuses a sysOrderId it already holds
        // with E202; only the auth code is copied over.
        PayInfo direct = TestHost.payInfo("WK_014", "M1");
        direct.setAuthCode(payInfo.getAuthCode());
        TestHost.Recorder recorder = new TestHost.Recorder();
        RenneMexPay.getInstance().unionQRPay(RuntimeEnvironment.getApplication(), direct, recorder);
        recorder.await();
        // The list must hold exactly one state: the listener must be told of the no-card pay step
        // once and of no other step before success.
        assertEquals(List.of(PayCallStateListener.ID_NOCARD_PAY), recorder.states);
    }

    @Test
    public void unionQrPayWithoutAuthCodeEndsWithTheError() throws Exception {
        // With no auth code, PayServerStub refuses WK_014 with E203. The activity still finishes
        // with the no-card result code, and the top-level code carries the server's error.
        NoCardActivity activity = open(TestHost.payInfo("WK_014", "M1"));
        TestHost.waitFor(activity::isFinishing);
        assertEquals(RenneMexPay.RESULT_CODE_NO_CARD_PAY, shadowOf(activity).getResultCode());
        assertEquals("E203", resultBody(activity).getString("code"));
    }

    /**
     * When the activity set no result Intent, getResultIntent gives null and this throws, which
     * fails the test.
     */
    private static JSONObject resultBody(NoCardActivity activity) throws Exception {
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra(RenneMexPay.PAY_MSG));
    }
}

/*
 * Drives the hand-signature step of a card payment under Robolectric, against the TestHost server
 * rule. swipedCardOrder runs orderAuth, connect and trade on a stubbed swiper and returns the
 * intent that opens HandSignActivity. The tests open that screen, draw a stroke with sign, and
 * press confirm. They then check one of three outcomes: a SuccessActivity filled from the server's
 * slip, a toast when nothing was signed, or an SDK07 result broadcast when the upload fails.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.act.HandSignActivity;
import com.rennemex.jfpalpay_v2_ui.act.SuccessActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.stub.CardSwiperStub;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    /**
     * A card order as a host pays it: orderAuth, then connect and trade with a card swiped on the
     * swiper; the SDK opens HandSignActivity for it.
     */
    private static Intent swipedCardOrder() {
        CardSwiperStub swiper = new CardSwiperStub();
        // The stub must be plugged in and loaded with a swipe before connect, so the later trade
        // finds a card waiting.
        CardSwiperStub.plugIn(swiper);
        swiper.swipe("6222020200112233445=27122010000", "123456");
        PayInfo payInfo = TestHost.payInfo("YK_001", "M2");
        payInfo.setAmount("88.00");
        TestHost.Recorder recorder = new TestHost.Recorder();
        RenneMexPay.getInstance().orderAuth(RuntimeEnvironment.getApplication(), payInfo, recorder);
        // Waits for orderAuth's answer before connecting, so its two states come first in the list
        // checked below.
        recorder.await();
        RenneMexPay.getInstance().connect(RuntimeEnvironment.getApplication(), payInfo, recorder);
        RenneMexPay.getInstance().trade(payInfo, recorder);
        // The order matters: states are recorded as the listener receives them, from authorization
        // through the completed swipe.
        assertEquals(List.of(PayCallStateListener.ID_ORDER_AUTH, PayCallStateListener.ID_ORDER_AUTH_SUCCESS, PayCallStateListener.ID_CHECK_CARD,
                PayCallStateListener.ID_AWAIT_SWIPE_CARD, PayCallStateListener.ID_SWIPE_CARD_COMPLETE), recorder.states);
        // The SDK started HandSignActivity from the application context, so the intent is taken
        // from the application's shadow.
        Intent handSign = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SDKPayInfo2 order = (SDKPayInfo2) handSign.getSerializableExtra("com.rennemex.jfpalpay.payModel");
        // The swiped track text reaches the order unchanged, together with the amount set on
        // payInfo.
        assertEquals("6222020200112233445=27122010000", order.getCardInfo());
        assertEquals("88.00", order.getAmount());
        return handSign;
    }

    static HandSignActivity openHandSign(Intent intent) {
        return Robolectric.buildActivity(HandSignActivity.class, intent).setup().get();
    }

    static void sign(HandSignActivity activity) {
        GestureOverlayView gesture = activity.findViewById(R.id.sdk_ui_hand_sign_gesture);
        // All event times are offsets from one down time, so the gesture reads as one continuous
        // stroke.
        long down = SystemClock.uptimeMillis();
        gesture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 40, 0));
        // Thirty moves step x by 9, from 19 to 280 at i = 30, while y alternates between 40 and
        // 70. This draws a zigzag that ends where ACTION_UP is sent.
        for (int i = 1; i <= 30; i++) {
            gesture.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 9, 40 + (i % 2) * 30, 0));
        }
        gesture.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, 280, 40, 0));
    }

    @Test
    public void signedConfirmUploadsPaysAndShowsTheServersSlip() {
        HandSignActivity activity = openHandSign(swipedCardOrder());
        sign(activity);
        activity.findViewById(R.id.sdk_ui_hand_sign_sure).performClick();
        // Upload and payment run off the main thread, so the test polls until the screen starts
        // finishing.
        TestHost.waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
        SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class, next).setup().get();
        // The card number 6222020200112233445 is expected masked, keeping its first six and last
        // four digits.
        assertEquals("622202******3445", text(success, R.id.sdk_ui_success_tv_card_no));
        // The "2712" after "=" in the track is expected to show as "27/12".
        assertEquals("27/12", text(success, R.id.sdk_ui_success_tv_expiry));
        assertEquals("￥ 88.00", text(success, R.id.sdk_ui_success_tv_amount));
        assertEquals("M2", text(success, R.id.sdk_ui_success_tv_merchant_no));
        // Only the prefix is fixed; the rest of the select id varies per run.
        assertTrue(text(success, R.id.sdk_ui_success_tv_select_id).startsWith("000001/"));
    }

    @Test
    public void confirmWithoutStrokeAsksToSignAgain() {
        // The order is built from an empty PayInfo, and no stroke is drawn before confirm.
        HandSignActivity activity = openHandSign(new Intent(RuntimeEnvironment.getApplication(), HandSignActivity.class).putExtra("com.rennemex.jfpalpay.payModel", new SDKPayInfo2(new PayInfo())));
        activity.findViewById(R.id.sdk_ui_hand_sign_sure).performClick();
        assertEquals("请重新签名", ShadowToast.getTextOfLatestToast());
        // Without a signature the screen stays open, so the user can sign again.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void uploadErrorBroadcastsThePayResult() {
        // Saves the static upload address and restores it in finally, so later tests reach the
        // real server again.
        String uploadUrl = PayApi.uploadUrl;
        // Points the upload at loopback port 1, where the test expects no server to answer.
        PayApi.uploadUrl = "http://127.0.0.1:1/v2/upload";
        try {
            HandSignActivity activity = openHandSign(swipedCardOrder());
            sign(activity);
            activity.findViewById(R.id.sdk_ui_hand_sign_sure).performClick();
            TestHost.waitFor(activity::isFinishing);
        } finally {
            PayApi.uploadUrl = uploadUrl;
        }
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The failure is reported through the last broadcast the application sent.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.rennemex.jfpalpay.pay.result", result.getAction());
        // SDK07 is the ResultCodes entry for a failed signature upload.
        assertEquals("SDK07", result.getStringExtra(RenneMexPay.PAY_CODE));
    }

    private static String text(SuccessActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

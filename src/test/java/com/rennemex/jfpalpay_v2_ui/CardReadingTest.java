/*
 * Tests how the SDK reads cards: from a stubbed swiper through connect and trade, and from NFC
 * tags that CardOnTag shadows with scripted command answers. tlv and bytes build those answers
 * from hex text. holdTag delivers a mock tag through onNewIntent, and holdBankCard scripts a
 * four-answer exchange whose record carries the card's track. The tests cover destroy dropping
 * state, a missing swiper or card, an NFC read and refusal, openNfc's status values, and the QR
 * screen paying by card.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity;
import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardSwiperActivity;
import com.rennemex.jfpalpay_v2_ui.base.PayBase;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.stub.CardSwiperStub;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardReadingTest.CardOnTag.class)
public class CardReadingTest {
    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    /**
     * Robolectric's IsoDep, answering each command with the next of the card's answers.
     */
    @Implements(IsoDep.class)
    public static class CardOnTag extends ShadowIsoDep {
        /**
         * Static and shared by all instances. holdTag sets it before the tag is delivered, and
         * each IsoDep copies it when constructed.
         */
        static String[] answers;

        @Implementation
        protected void __constructor__(Tag tag) {
            // Each new IsoDep gets a fresh queue built from the current answers. Changing answers
            // later does not affect an IsoDep already made.
            ArrayDeque<byte[]> queue = new ArrayDeque<>();
            for (String answer : answers) {
                queue.add(bytes(answer));
            }
            setTransceiveResponseQueue(queue);
        }
    }

    /**
     * Reads two hex digits per byte. For example, "04A1" becomes {0x04, (byte) 0xA1}: parseInt
     * gives 161, and the cast stores it as -95.
     */
    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String tlv(String tag, String value) {
        // The length is the value's hex length halved, written as two hex digits. For example,
        // tlv("87", "01") gives "870101".
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static TestHost.Recorder orderAuth(PayInfo payInfo) {
        TestHost.Recorder recorder = new TestHost.Recorder();
        RenneMexPay.getInstance().orderAuth(RuntimeEnvironment.getApplication(), payInfo, recorder);
        // Waits for authorization before clearing, so each test's states start after orderAuth.
        recorder.await();
        recorder.states.clear();
        return recorder;
    }

    private static void holdTag(String... answers) {
        CardOnTag.answers = answers;
        // The mock tag offers only ISO_DEP, with one empty extras bundle for that technology.
        Tag tag = Tag.createMockTag(bytes("04A1B2C3"), new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        // The tests check recorder states right after this call, so the read they expect completes
        // within it.
        RenneMexPay.getInstance().onNewIntent(RuntimeEnvironment.getApplication(), new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    private static void holdBankCard() {
        String aid = "A000000333010101";
        // Nests the AID under "4F" inside several wrapping tags, with an "87" entry beside it.
        String ppse = tlv("6F", tlv("84", "325041592E5359532E4444463031") + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid) + tlv("87", "01")))));
        // The record wraps the track under "57". The test below expects it to arrive as
        // "6222020200112233445=27122010000000000": the "D" becomes "=" and the trailing "F" is
        // dropped.
        String record = tlv("70", tlv("57", "6222020200112233445D27122010000000000F"));
        // The four answers are used in order. The third lacks the "9000" ending of the others, yet
        // the read still completes in the test below.
        holdTag(ppse + "9000", tlv("6F", tlv("84", aid)) + "9000", "6A83", record + "9000");
    }

    private static void swipeCard() {
        CardSwiperStub swiper = new CardSwiperStub();
        CardSwiperStub.plugIn(swiper);
        swiper.swipe("6222020200112233445=27122010000", null);
    }

    @Test
    public void destroyDropsTheSwiperAndTheOrder() {
        swipeCard();
        PayInfo payInfo = TestHost.payInfo("YK_001", "M8");
        TestHost.Recorder recorder = orderAuth(payInfo);
        RenneMexPay.getInstance().connect(RuntimeEnvironment.getApplication(), payInfo, recorder);
        // Destroying after connect must leave trade with no swiper and no order to act on.
        RenneMexPay.getInstance().destroy();
        recorder.states.clear();
        RenneMexPay.getInstance().trade(payInfo, recorder);
        // Trade still reports that it is waiting for a swipe, then fails with SDK04 and starts no
        // activity.
        assertEquals(List.of(PayCallStateListener.ID_AWAIT_SWIPE_CARD, PayCallStateListener.ID_ERROR), recorder.states);
        assertEquals(ResultCodes.SDK04, recorder.error);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        recorder.states.clear();
        holdBankCard();
        // After destroy, an NFC card produces no states at all, so the listener from before is no
        // longer called.
        assertEquals(List.of(), recorder.states);
    }

    @Test
    public void missingSwiperOrCardEndsInError() {
        // With no swiper plugged in, connect fails straight after its card check.
        CardSwiperStub.plugIn(null);
        PayInfo payInfo = TestHost.payInfo("YK_001", "M8");
        TestHost.Recorder noSwiper = orderAuth(payInfo);
        RenneMexPay.getInstance().connect(RuntimeEnvironment.getApplication(), payInfo, noSwiper);
        assertEquals(List.of(PayCallStateListener.ID_CHECK_CARD, PayCallStateListener.ID_ERROR), noSwiper.states);
        assertEquals(ResultCodes.SDK04, noSwiper.error);

        // A stub with no swipe loaded connects, but trade then waits and fails.
        CardSwiperStub.plugIn(new CardSwiperStub());
        TestHost.Recorder noCard = new TestHost.Recorder();
        RenneMexPay.getInstance().connect(RuntimeEnvironment.getApplication(), payInfo, noCard);
        RenneMexPay.getInstance().trade(payInfo, noCard);
        assertEquals(List.of(PayCallStateListener.ID_CHECK_CARD, PayCallStateListener.ID_AWAIT_SWIPE_CARD, PayCallStateListener.ID_ERROR), noCard.states);
        assertEquals(ResultCodes.SDK04, noCard.error);
        // The JSON handed to the listener carries the ResultCodes name as its code.
        assertEquals("SDK04", noCard.await().optString("code"));
    }

    @Test
    public void nfcBankCardIsReadAndSignedForAndOtherTagsAreRefused() {
        PayInfo payInfo = TestHost.payInfo("YK_001", "M8");
        payInfo.setAmount("15.00");
        TestHost.Recorder recorder = orderAuth(payInfo);
        holdBankCard();
        // An NFC read moves straight from reading to complete, without the swiper's connect or
        // trade states.
        assertEquals(List.of(PayCallStateListener.ID_NFC_READ_CARD, PayCallStateListener.ID_NFC_READ_CARD_COMPLETE), recorder.states);
        Intent handSign = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SDKPayInfo2 order = (SDKPayInfo2) handSign.getSerializableExtra("com.rennemex.jfpalpay.payModel");
        assertEquals("6222020200112233445=27122010000000000", order.getCardInfo());
        assertEquals("15.00", order.getAmount());
        // The order keeps the sysOrderId that orderAuth recorded for this payInfo.
        assertEquals(payInfo.getSysOrderId(), order.getSysOrderId());

        recorder.states.clear();
        // A tag answering the first command with only "6A82" is refused with ID_ERROR.
        holdTag("6A82");
        assertEquals(List.of(PayCallStateListener.ID_NFC_READ_CARD, PayCallStateListener.ID_ERROR), recorder.states);
    }

    @Test
    public void openNfcTellsItsStatus() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // openNfc gives three results depending on hardware and settings: no hardware means
        // unsupported.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals(PayBase.NFC_UNSUPPORTED, RenneMexPay.getInstance().openNfc(activity));
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the shadow's hardware flag and the package manager feature are set, so the device
        // counts as having NFC.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        adapter.setEnabled(false);
        assertEquals(PayBase.NFC_DISABLED, RenneMexPay.getInstance().openNfc(activity));
        adapter.setEnabled(true);
        assertEquals(PayBase.NFC_LISTENING, RenneMexPay.getInstance().openNfc(activity));
        // Listening registers the activity with the adapter, and disableNFC unregisters that same
        // activity.
        assertEquals(activity, adapter.getEnabledActivity());
        RenneMexPay.getInstance().disableNFC(activity);
        assertEquals(activity, adapter.getDisabledActivity());
    }

    @Test
    public void sendButtonPaysTheQrOrderByCardAndHandsBackItsResult() throws InterruptedException {
        swipeCard();
        PayInfo payInfo = TestHost.payInfo("WK_002", "M8");
        payInfo.setAmount("20.00");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoCardActivity.class).putExtra(RenneMexPay.PAY_PAY_INFO, payInfo);
        NoCardActivity noCard = Robolectric.buildActivity(NoCardActivity.class, intent).setup().get();
        // The screen's setup is asynchronous; the test waits until it has shown a toast before
        // pressing send.
        TestHost.waitFor(() -> ShadowToast.shownToastCount() > 0);
        noCard.findViewById(R.id.pay_sdk_qr_send).performClick();
        // Advances the main looper by three seconds of virtual time, then sleeps half a second of
        // real time for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        assertFalse(noCard.isFinishing());

        // The send button opens NoCardSwiperActivity for a result instead of finishing the QR
        // screen.
        Intent toSwiper = shadowOf(noCard).getNextStartedActivityForResult().intent;
        NoCardSwiperActivity swiperScreen = Robolectric.buildActivity(NoCardSwiperActivity.class, toSwiper).setup().get();
        // The swiper screen sets RESULT_CODE_CARD_PAY during setup, after it has started
        // HandSignActivity with the swiped order.
        assertEquals(RenneMexPay.RESULT_CODE_CARD_PAY, shadowOf(swiperScreen).getResultCode());
        Intent handSign = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("20.00", ((SDKPayInfo2) handSign.getSerializableExtra("com.rennemex.jfpalpay.payModel")).getAmount());

        // Passes the swiper screen's result back by hand, since Robolectric does not deliver it
        // between the two built activities.
        shadowOf(noCard).receiveResult(toSwiper, shadowOf(swiperScreen).getResultCode(), shadowOf(swiperScreen).getResultIntent());
        assertEquals(RenneMexPay.RESULT_CODE_CARD_PAY, shadowOf(noCard).getResultCode());
        // The QR screen forwards the card-pay code and puts the order's sysOrderId in PAY_MSG.
        assertEquals(payInfo.getSysOrderId(), shadowOf(noCard).getResultIntent().getStringExtra(RenneMexPay.PAY_MSG));
    }
}

/*
 * Keeps one payment's state across calls. init stores the device's ANDROID_ID, which newPayInfo
 * stamps on every request. orderAuth or connect store the order and listener; trade (swiper) or
 * onNewIntent (NFC) then add card data to that order and send it to HandSignActivity. Network
 * tasks answer through ListenerCallback, and the SDK's own failures go through fail so they are
 * reported the same way. Because the fields are shared, connect or orderAuth must come before
 * trade or onNewIntent, and destroy clears everything.
 */
package com.rennemex.jfpalpay_v2_ui.base;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.provider.Settings;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.act.HandSignActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.BitmapUtils2;
import com.rennemex.jfpalpay_v2_ui.util.DebugLog;
import com.rennemex.stub.CardSwiperStub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The SDK's tasks. Each task that takes a listener ends in listener.workCall with the answer, on
 * success and on error alike; an error also goes to onStateCall(ID_ERROR) and onErrorStateCall.
 */
public class PayBase {
    /**
     * What openNfc answers.
     */
    public static final int NFC_UNSUPPORTED = -1;
    public static final int NFC_DISABLED = 0;
    public static final int NFC_LISTENING = 1;

    private Context appContext;
    /**
     * The context connect was given. trade starts HandSignActivity from it, and the new-task flag
     * in payByCard lets that work when it is not an activity.
     */
    private Context swiperContext;
    /**
     * Null when CardSwiperStub.find found nothing; trade then reports SDK04.
     */
    private CardSwiperStub swiper;
    /**
     * Kept from openNfc so disableNFC can stop the dispatch that openNfc started.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Set by orderAuth and connect. onNewIntent ignores tags while it is null.
     */
    private PayCallStateListener orderListener;
    /**
     * ANDROID_ID read in init. newPayInfo copies it, so it is null on every request made before
     * init.
     */
    private String mobileUUID;
    /**
     * The order that orderAuth or connect took, and its listener; trade and onNewIntent pay it by
     * card.
     */
    private SDKPayInfo2 orderPayInfo;

    public void init(Context context, boolean isDebug) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held.
        appContext = context.getApplicationContext();
        mobileUUID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        DebugLog.enabled = isDebug;
    }

    public void setConnectTimeout(int connectTimeout, int readTimeout, int writeTimeout) {
        PayApi.getInstance().setTimeoutAndRetry(connectTimeout, readTimeout, writeTimeout);
    }

    public void queryAccountMoney(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().queryBalance(newPayInfo(payInfo), null, new ListenerCallback(listener, ResultCodes.SDK06));
    }

    public void queryWithdrawalsAccountTask(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().queryAccount(newPayInfo(payInfo), null, new ListenerCallback(listener, ResultCodes.SDK06));
    }

    public void withdrawalsTask(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().withdraw(newPayInfo(payInfo), null, new ListenerCallback(listener, ResultCodes.SDK06));
    }

    /**
     * Posts requestBodyData to serverApiUrl, under the base URL; extraHeader, when given, is sent
     * in place of the SDK's own plain fields.
     */
    public void executeTask(Context context, String serverApiUrl, HashMap<String, Object> requestBodyData, HashMap<String, Object> extraHeader, PayCallStateListener listener) {
        // SDK06 is what onErrorStateCall receives when a failing answer's code names no
        // ResultCodes constant.
        ListenerCallback callback = new ListenerCallback(listener, ResultCodes.SDK06);
        // Only null picks the plain submit; any map, even an empty one, takes the variant with
        // extra params.
        if (extraHeader == null) {
            PayApi.getInstance().submitPublicTask(serverApiUrl, requestBodyData, callback);
        } else {
            PayApi.getInstance().submitPublicTaskWithParams(serverApiUrl, requestBodyData, extraHeader, callback);
        }
    }

    /**
     * Makes the order that a card payment then pays: ID_ORDER_AUTH, then ID_ORDER_AUTH_SUCCESS
     * with the order's data.
     */
    public void orderAuth(Context context, final PayInfo payInfo, final PayCallStateListener listener) {
        // Reported before the request, with the host's own order id.
        listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH, payInfo.getSysOrderId());
        // Final so the callback can write the server's ids into this same object before storing
        // it.
        final SDKPayInfo2 order = newPayInfo(payInfo);
        PayApi.getInstance().submitOrder(order, null, payInfo.getBizCode(), new ListenerCallback(listener, ResultCodes.SDK05) {
            @Override
            protected void onResponse(ResponseBuilder builder) {
                try {
                    // Data that is missing or not JSON, or that lacks sysOrderId, goes to the
                    // catch and is reported as SDK13, and the order is not stored. A missing
                    // transNo only reads as "".
                    JSONObject data = new JSONObject(builder.getData());
                    order.setSysOrderId(data.getString("sysOrderId"));
                    order.setTransNo(data.optString("transNo"));
                } catch (JSONException | NullPointerException e) {
                    onError(new ResponseBuilder(ResultCodes.SDK13));
                    return;
                }
                // Only a fully parsed order is kept, so trade and onNewIntent pay the server's
                // sysOrderId rather than the host's.
                orderPayInfo = order;
                orderListener = listener;
                listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH_SUCCESS, builder.getData());
                // super hands the reply to workCall last, after the success state.
                super.onResponse(builder);
            }
        });
    }

    public void noCardPay(Context context, PayInfo payInfo, PayCallStateListener listener) {
        // NoCardPayCallback reports ID_NOCARD_PAY with the reply data before workCall.
        PayApi.getInstance().submitOrder(newPayInfo(payInfo), null, payInfo.getBizCode(), new NoCardPayCallback(listener));
    }

    public void unionQRPay(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().submitAuthCodePay(newPayInfo(payInfo), null, new NoCardPayCallback(listener));
    }

    public void qrPayResult(PayInfo payInfo, ResponseCallback callback) {
        PayApi.getInstance().queryOrder(newPayInfo(payInfo), null, callback);
    }

    /**
     * Hands the QR bitmap of codeUrl and merName to the listener's onSuccessCall args.
     */
    public void showQRcode(String merName, String codeUrl, PayCallStateListener listener) {
        Bitmap qrCode = BitmapUtils2.createQrCode(codeUrl);
        listener.onStateCall(PayCallStateListener.ID_NOCARD_SHOW, merName);
        // workCall receives SDK00 with the args in the order (qrCode, merName).
        listener.workCall(new ResponseBuilder(ResultCodes.SDK00), qrCode, merName);
    }

    /**
     * Finds the swiper (ID_CHECK_CARD) and takes the order of payInfo to pay by card: the one
     * orderAuth made, or else the order of payInfo's sysOrderId.
     */
    public void connect(Context context, PayInfo payInfo, PayCallStateListener listener) {
        listener.onStateCall(PayCallStateListener.ID_CHECK_CARD, null);
        swiperContext = context;
        swiper = CardSwiperStub.find();
        // A stored order is reused only when its id equals the host's. For example, stored "SO1"
        // and given "SO1" keeps the server's order, while given "SO2" builds a new one for "SO2".
        // The stored id is never null here, since orderAuth stores only after getString succeeded
        // and this branch copies the host's id only when one was stored.
        if (orderPayInfo == null || !orderPayInfo.getSysOrderId().equals(payInfo.getSysOrderId())) {
            orderPayInfo = newPayInfo(payInfo);
            orderPayInfo.setSysOrderId(payInfo.getSysOrderId());
        }
        // Replaced even when the order is kept, so NFC results go to the listener of the latest
        // connect.
        orderListener = listener;
        // The failure is reported, but the order and listener stay set; a later trade fails again
        // on the null swiper.
        if (swiper == null) {
            fail(listener, ResultCodes.SDK04);
        }
    }

    /**
     * Reads the card swiped for payInfo's amount (ID_AWAIT_SWIPE_CARD, ID_SWIPE_CARD_COMPLETE)
     * and opens HandSignActivity to sign for it.
     */
    public void trade(PayInfo payInfo, PayCallStateListener listener) {
        listener.onStateCall(PayCallStateListener.ID_AWAIT_SWIPE_CARD, payInfo.getAmount());
        // read() gives the card as an array whose first value becomes the card info and second the
        // pin; null means nothing was read.
        String[] card = swiper == null ? null : swiper.read();
        if (card == null) {
            fail(listener, ResultCodes.SDK04);
            return;
        }
        // orderPayInfo must already be set by connect or orderAuth. The amount comes from the
        // PayInfo passed here, not from the stored order.
        orderPayInfo.setAmount(payInfo.getAmount());
        payByCard(swiperContext, card[0], card[1], "SWIPE", PayCallStateListener.ID_SWIPE_CARD_COMPLETE, listener);
    }

    /**
     * @return NFC_UNSUPPORTED, NFC_DISABLED, or NFC_LISTENING once a card held to the phone comes
     * to the activity's onNewIntent
     */
    public int openNfc(Context context) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null) {
            return NFC_UNSUPPORTED;
        }
        if (!nfcAdapter.isEnabled()) {
            return NFC_DISABLED;
        }
        // Foreground dispatch needs an activity. For any other context nothing is registered, yet
        // NFC_LISTENING is still answered.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // SINGLE_TOP sends the tag to the running activity's onNewIntent instead of starting a
            // new one. FLAG_MUTABLE lets the system add the tag extra to this pending intent.
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Only tags offering IsoDep are dispatched, which readTrack2 needs.
            nfcAdapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE),
                    null, new String[][]{{IsoDep.class.getName()}});
        }
        return NFC_LISTENING;
    }

    /**
     * Reads the bank card on the intent's tag (ID_NFC_READ_CARD, ID_NFC_READ_CARD_COMPLETE) and
     * pays the order of orderAuth or connect with it, as a swiped card.
     */
    public void onNewIntent(Context context, Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Intents without a tag, or arriving before orderAuth or connect, are dropped without any
        // report.
        if (tag == null || orderListener == null) {
            return;
        }
        orderListener.onStateCall(PayCallStateListener.ID_NFC_READ_CARD, null);
        // readTrack2 does blocking card I/O on the caller's thread.
        String track2 = readTrack2(IsoDep.get(tag));
        if (track2 == null) {
            fail(orderListener, ResultCodes.SDK04);
            return;
        }
        orderPayInfo.setAmount(orderPayInfo.getPayParams().getAmount());
        // No pin is read over NFC, so the order's card password is set to null.
        payByCard(context, track2, null, "NFC", PayCallStateListener.ID_NFC_READ_CARD_COMPLETE, orderListener);
    }

    public void disableNFC(Context context) {
        if (nfcAdapter != null && context instanceof Activity) {
            nfcAdapter.disableForegroundDispatch((Activity) context);
        }
    }

    /**
     * Call disableNFC before this, because it does nothing once nfcAdapter is null. After destroy,
     * init and then connect or orderAuth are needed again.
     */
    public void destroy() {
        appContext = null;
        swiperContext = null;
        swiper = null;
        nfcAdapter = null;
        orderPayInfo = null;
        orderListener = null;
    }

    private void payByCard(Context context, String track2, String pin, String payMethod, String completeState, PayCallStateListener listener) {
        // Writes into the shared order, so a second card read before signing overwrites the first.
        orderPayInfo.setCardInfo(track2);
        orderPayInfo.setCardPassword(pin);
        orderPayInfo.setPayMethod(payMethod);
        // Reported with the order's sysOrderId, which NoCardSwiperActivity returns as its result.
        listener.onStateCall(completeState, orderPayInfo.getSysOrderId());
        context.startActivity(new Intent(context, HandSignActivity.class)
                .putExtra("com.rennemex.jfpalpay.payModel", orderPayInfo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Reports the SDK's own error the way a request's error is reported.
     */
    private static void fail(PayCallStateListener listener, ResultCodes code) {
        // The same code is both the reported error and errorCode's fallback.
        new ListenerCallback(listener, code).onError(new ResponseBuilder(code));
    }

    /**
     * Selects the card's payment application (ISO 7816 SELECT of the PPSE, then of the AID it
     * names) and reads its records until one holds the track-2 data (tag 57).
     *
     * @return "number=YYMM...", as a swiper reads it; null for a tag that is no bank card
     */
    private static String readTrack2(IsoDep isoDep) {
        if (isoDep == null) {
            return null;
        }
        try {
            isoDep.connect();
            // SELECT by name of the PPSE; a reply ending in 90 00 is searched, without its two
            // status bytes, for tag 4F, the AID to select next.
            byte[] ppse = isoDep.transceive(select("2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)));
            byte[] aid = isOk(ppse) ? findTag(ppse, 0, ppse.length - 2, 0x4F) : null;
            byte[] application = aid == null ? null : isoDep.transceive(select(aid));
            // Tries file ids 1 to 10 and records 1 to 16 in each. It stops at once if the
            // application select failed, and a record answered without 90 00 ends that file.
            for (int sfi = 1; isOk(application) && sfi <= 10; sfi++) {
                for (int record = 1; record <= 16; record++) {
                    /**
                     * READ RECORD: P1 is the record number, and P2 holds the file id in its top
                     * five bits with 4 in the low bits to mark P1 as a record number. For example,
                     * sfi 2 gives P2 0x14. Le 0 asks for the whole record.
                     */
                    byte[] answer = isoDep.transceive(new byte[]{0x00, (byte) 0xB2, (byte) record, (byte) (sfi << 3 | 4), 0x00});
                    if (!isOk(answer)) {
                        break;
                    }
                    byte[] track2 = findTag(answer, 0, answer.length - 2, 0x57);
                    if (track2 != null) {
                        StringBuilder hex = new StringBuilder();
                        for (byte b : track2) {
                            hex.append(String.format("%02X", b));
                        }
                        // Each byte becomes two hex digits; D, the track-2 separator, becomes "="
                        // and trailing F padding is cut. For example, bytes 12 34 D2 51 2F give
                        // "1234D2512F" and then "1234=2512".
                        return hex.toString().replace('D', '=').replaceAll("F+$", "");
                    }
                }
            }
            return null;
        } catch (IOException e) {
            // A lost tag or failed exchange counts as no card.
            return null;
        } finally {
            try {
                // Runs after success and failure alike; a failed close is only logged and does not
                // change the answer.
                isoDep.close();
            } catch (IOException e) {
                DebugLog.error("nfc close: %s", e.getMessage());
            }
        }
    }

    private static byte[] select(byte[] name) {
        // The six extra bytes are CLA, INS, P1, P2 and Lc before the name, and Le after it. The
        // zeros from array creation serve as CLA 00, P2 00 and Le 00. For example, the 14-byte
        // PPSE name gives a 20-byte command with Lc 14.
        byte[] command = new byte[name.length + 6];
        command[1] = (byte) 0xA4;
        command[2] = 0x04;
        command[4] = (byte) name.length;
        System.arraycopy(name, 0, command, 5, name.length);
        return command;
    }

    /**
     * @return whether the answer ends in status 90 00
     */
    private static boolean isOk(byte[] answer) {
        return answer != null && answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0x00;
    }

    /**
     * @return the value of the first BER-TLV object with the tag in data[from, to), searched into
     * constructed objects; null when there is none
     */
    private static byte[] findTag(byte[] data, int from, int to, int tag) {
        int i = from;
        while (i < to) {
            int first = data[i++] & 0xff;
            int found = first;
            // Low five bits all set start a multi-byte tag. Following bytes are folded in while
            // their top bit is set, so 9F 38 gives 0x9F38.
            if ((first & 0x1f) == 0x1f) {
                do {
                    found = found << 8 | (data[i] & 0xff);
                } while ((data[i++] & 0x80) != 0);
            }
            int length = data[i++] & 0xff;
            // Above 0x80, the low bits count the length bytes that follow, big-endian, so 81 C8
            // gives 200. Smaller values are the length itself.
            if (length > 0x80) {
                int bytes = length & 0x7f;
                length = 0;
                for (int b = 0; b < bytes; b++) {
                    length = length << 8 | (data[i++] & 0xff);
                }
            }
            if (found == tag) {
                return Arrays.copyOfRange(data, i, i + length);
            }
            // Bit 0x20 of the first tag byte marks a constructed object, which is searched inside
            // before being skipped as a whole.
            if ((first & 0x20) != 0) {
                byte[] inner = findTag(data, i, i + length, tag);
                if (inner != null) {
                    return inner;
                }
            }
            i += length;
        }
        return null;
    }

    private SDKPayInfo2 newPayInfo(PayInfo payInfo) {
        // Wraps the host's PayInfo object itself, not a copy.
        SDKPayInfo2 info = new SDKPayInfo2(payInfo);
        info.setMobileUUID(mobileUUID);
        return info;
    }

    /**
     * Hands every answer of a request to a listener.
     */
    private static class ListenerCallback extends ResponseCallback {
        private final PayCallStateListener listener;
        private final ResultCodes failCode;

        ListenerCallback(PayCallStateListener listener, ResultCodes failCode) {
            this.listener = listener;
            this.failCode = failCode;
        }

        @Override
        protected void onResponse(ResponseBuilder builder) {
            // Success only calls workCall; no state is reported.
            listener.workCall(builder);
        }

        @Override
        protected void onError(ResponseBuilder builder) {
            listener.onStateCall(PayCallStateListener.ID_ERROR, builder.getMessage());
            listener.onErrorStateCall(errorCode(builder, failCode));
            listener.workCall(builder);
        }
    }

    /**
     * Reports a no-card payment's reply, as ID_NOCARD_PAY with its data, before handing it on.
     */
    private static class NoCardPayCallback extends ListenerCallback {
        NoCardPayCallback(PayCallStateListener listener) {
            super(listener, ResultCodes.SDK05);
        }

        @Override
        protected void onResponse(ResponseBuilder builder) {
            super.listener.onStateCall(PayCallStateListener.ID_NOCARD_PAY, builder.getData());
            super.onResponse(builder);
        }
    }

    /**
     * @return the SDK's own code of an answer, or fallback for a server's error code
     */
    private static ResultCodes errorCode(ResponseBuilder builder, ResultCodes fallback) {
        // Matches the answer's code against constant names. For example, "SDK04" gives SDK04,
        // while a code with no matching name gives the fallback.
        for (ResultCodes code : ResultCodes.values()) {
            if (code.name().equals(builder.getCode())) {
                return code;
            }
        }
        return fallback;
    }
}

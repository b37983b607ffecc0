/*
 * Starts a card payment for the PayInfo in its intent. One listener is handed to both connect and
 * trade, so the same callbacks finish the screen whichever step reports first.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

/**
 * Pays a no-card order by card instead: connects the swiper and reads the card, which opens the
 * signing screen for the order. It ends with RESULT_CODE_CARD_PAY and the order's sysOrderId once
 * the card is read, or with the error body when no card can be read.
 */
public class NoCardSwiperActivity extends VoiceBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same extra key that NoCardActivity's caller uses, so a no-card PayInfo can be passed
        // straight on.
        PayInfo payInfo = (PayInfo) getIntent().getSerializableExtra(RenneMexPay.PAY_PAY_INFO);
        PayCallStateListener listener = new PayCallStateListener() {
            @Override
            public void onStateCall(String stateId, String args) {
                // payByCard reports this state with the order's sysOrderId as args, and that id
                // becomes the result data.
                if (PayCallStateListener.ID_SWIPE_CARD_COMPLETE.equals(stateId)) {
                    finishWithResult(RESULT_CODE_CARD_PAY, args);
                }
            }

            @Override
            public void onSuccessCall(String body, Object... args) {
                // A success body ends the screen with the same result code, carrying the body
                // instead of an order id.
                finishWithResult(RESULT_CODE_CARD_PAY, body);
            }
        };
        RenneMexPay.getInstance().connect(this, payInfo, listener);
        // When connect's report has already ended the screen, trade is not run, so no second card
        // read or report follows.
        if (!isFinishing()) {
            RenneMexPay.getInstance().trade(payInfo, listener);
        }
    }
}

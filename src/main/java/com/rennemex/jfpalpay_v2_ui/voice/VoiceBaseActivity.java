/*
 * Extends BaseActivity with thin aliases for hiding the loader and finishing with a result, plus a
 * spoken success announcement. Each alias forwards directly to a BaseActivity helper.
 * playSuccessVoice creates a TextToSpeech engine. Its init callback starts speaking and its
 * progress listener releases the engine.
 */
package com.rennemex.jfpalpay_v2_ui.voice;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.act.BaseActivity;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

/**
 * A screen that can speak the end of a payment, with the finishing helpers of the payment
 * screens.
 */
public class VoiceBaseActivity extends BaseActivity {
    protected static final int RESULT_CODE_NO_CARD_PAY = RenneMexPay.RESULT_CODE_NO_CARD_PAY;

    /**
     * Holds the engine that was created last; the callbacks below reach it only through this
     * field.
     */
    private TextToSpeech textToSpeech;

    protected void dismissLoading() {
        hideLoading();
    }

    protected void finishWithResult(int resultCode, String message) {
        setResultAndFinish(resultCode, message);
    }

    protected void finishWithCode(ResultCodes resultCode, String payType) {
        finishWithResultMessage(resultCode, payType);
    }

    /**
     * Speaks on the application's context, so the words go on after this screen finishes; the
     * engine is let go once they are spoken.
     */
    protected void playSuccessVoice() {
        // Init runs asynchronously after the constructor returns, so the callback reads the engine
        // from the field instead of a local.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            textToSpeech.shutdown();
                        }

                        @Override
                        public void onError(String utteranceId) {
                            textToSpeech.shutdown();
                        }
                    });
                    // QUEUE_FLUSH drops anything queued before. The non-null utterance id is what
                    // makes onDone and onError fire, and those are where the engine is shut down.
                    // The spoken text is SDK00's message.
                    textToSpeech.speak(ResultCodes.SDK00.getValue(), TextToSpeech.QUEUE_FLUSH, null, "pay_success");
                } else {
                    // A failed init also releases the engine, so every path ends in shutdown.
                    textToSpeech.shutdown();
                }
            }
        });
    }
}

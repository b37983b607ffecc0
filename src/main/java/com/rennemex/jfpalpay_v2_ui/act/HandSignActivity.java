/*
 * Collects a handwritten signature on a gesture overlay, uploads it, submits the card payment, and
 * then opens the success screen. The confirm button renders the gesture to a bitmap on a worker
 * thread, stores the raw bytes on the pay info, and posts the encoded string as message 10. The
 * handler uploads that string, saves the returned "path" as the sign path, and calls
 * submitPayment. A failure in either step clears the pad and broadcasts the code and message. The
 * one exception is an error whose message equals SDK15's value: it is only shown as a long toast
 * through message 11. The title's right button switches the pad between two rotated layouts.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.BitmapUtils2;
import com.rennemex.jfpalpay_v2_ui.util.ByteStringEncoder;
import com.rennemex.jfpalpay_v2_ui.util.DebugLog;
import com.rennemex.jfpalpay_v2_ui.util.DisplayUtils;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 签字确认界面
 */
public final class HandSignActivity extends VoiceBaseActivity implements GestureOverlayView.OnGesturingListener, View.OnClickListener {

    private FrameLayout mSignContainer;
    private GestureOverlayView mSignGesture;
    /**
     * Set when a stroke ends. Cleared by clearGesture and on confirm, so a second confirm tap is
     * rejected until another stroke is drawn.
     */
    private boolean isDrawOk = false;
    /**
     * Width, height and status bar height come from DisplayUtils.getScreenMetrics in onCreate and
     * size both pad layouts.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private int mStatusH = 0;
    private TextView mSignSetTv;
    private SDKPayInfo2 mSDKPayInfo;

    // 10 uploads the encoded signature, 11 shows the limit message
    Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    uploadSignature((String) msg.obj);
                    break;
                case 11:
                    ResponseBuilder responseBuilder = (ResponseBuilder) msg.obj;
                    Toast.makeText(HandSignActivity.this, responseBuilder.getMessage(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Runs on the handler's thread after encoding, with the loading overlay shown until a callback
     * hides it.
     */
    private void uploadSignature(String encodedSignature) {
        showLoading();
        PayApi.getInstance().uploadHandSign(mSDKPayInfo, encodedSignature, new ResponseCallback() {
            @Override
            protected void onSuccess(ResponseBuilder responseBuilder) {
                try {
                    String content = responseBuilder.getData();
                    JSONObject json = new JSONObject(content);
                    // JSONObject.get throws JSONException when "path" is absent, and that case
                    // goes to onError as SDK07.
                    String signPath = json.get("path").toString();
                    mSDKPayInfo.setSignPath(signPath);
                    submitPayment();
                } catch (JSONException e) {
                    onError(new ResponseBuilder(ResultCodes.SDK07));
                }
            }

            @Override
            protected void onError(ResponseBuilder responseBuilder) {
                hideLoading();
                clearGesture();
                broadcastPayResult(responseBuilder.getCode(), responseBuilder.getMessage());
            }
        });
    }

    private void clearGesture() {
        // Cuts the fade offset to 10 ms so clear(true) removes the strokes quickly, then restores
        // the 3600000 ms (one hour) offset so new strokes stay on screen.
        mSignGesture.setFadeOffset(10);
        mSignGesture.clear(true);
        mSignGesture.setFadeOffset(3600000);
        isDrawOk = false;
    }

    private void setHorizontalLayout() {
        mSignSetTv.setText(R.string.sdk_ui_hand_sign_hor_screen);
        // A rotation of 360 degrees is a full turn and looks the same as 0, which undoes the -90
        // of the other layout.
        mSignContainer.setRotation(360);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mSignContainer.getLayoutParams();
        p.gravity = Gravity.BOTTOM;
        p.width = mScreenWidth;
        p.height = mScreenHeight;
        p.leftMargin = 0;
        // The margin is width minus height. For a 1080x1920 screen that is -840.
        p.bottomMargin = (mScreenWidth - mScreenHeight);
        mSignContainer.setLayoutParams(p);
    }

    private void setVerticalLayout() {
        mSignSetTv.setText(R.string.sdk_ui_hand_sign_ver_screen);
        // Rotated about its centre, so width and height are swapped below to make the turned box
        // cover the screen under the status bar.
        mSignContainer.setRotation(-90);

        int halfStatusH = mStatusH / 2;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mSignContainer.getLayoutParams();
        p.width = mScreenHeight - mStatusH;
        p.height = mScreenWidth;
        // Example with a 1080x1920 screen and a 60 px status bar: width 1860, height 1080,
        // leftMargin 30 + (-840)/2 = -390, bottomMargin 420 - 30 = 390.
        p.leftMargin = halfStatusH + (mScreenWidth - mScreenHeight) / 2;
        p.bottomMargin = (mScreenHeight - mScreenWidth) / 2 - halfStatusH;
        mSignContainer.setLayoutParams(p);
    }

    public void submitPayment() {
        PayApi.getInstance().submitCardPayment(mSDKPayInfo, new ResponseCallback() {
            @Override
            protected void onSuccess(ResponseBuilder responseBuilder) {
                hideLoading();
                clearGesture();
                playSuccessVoice();
                SalesSlipInfo billInfo = new ResponseParser().parse(responseBuilder.getData());
                mSDKPayInfo.setSalesSlipInfo(billInfo);
                Intent successIntent = new Intent(HandSignActivity.this, SuccessActivity.class);
                successIntent.putExtra("com.rennemex.jfpalpay.payModel", mSDKPayInfo);
                successIntent.putExtra("com.rennemex.jfpalpay.response", responseBuilder.getMessage());
                startActivity(successIntent);
                finish();
            }

            @Override
            protected void onError(ResponseBuilder responseBuilder) {
                // A plain string comparison picks the case that keeps this screen open and shows
                // the message instead of broadcasting.
                if (responseBuilder.getMessage().equals(ResultCodes.SDK15.getValue())) {
                    mHandler.obtainMessage(11, responseBuilder).sendToTarget();
                } else {
                    hideLoading();
                    clearGesture();
                    broadcastPayResult(responseBuilder.getCode(), responseBuilder.getMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.sdk_ui_hand_sign_overwrite) {
            clearGesture();

        } else if (viewId == R.id.sdk_ui_hand_sign_sure) {
            // Accepted only once a stroke has ended and the total stroke length reported by
            // Gesture.getLength is over 400. Anything shorter asks the user to sign again.
            if (mSignGesture != null && isDrawOk && mSignGesture.getGesture().getLength() > 400) {
                isDrawOk = false;
                // Rendering and encoding run off the UI thread, and the result comes back through
                // mHandler message 10.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] signArray = BitmapUtils2.toByteArray(BitmapUtils2.getGestureBitmap(mSignGesture));
                        String signString = ByteStringEncoder.encode(signArray);
                        DebugLog.info("signBitmap = %s", signString);
                        // The raw bytes travel in the pay info to SuccessActivity, which draws
                        // them on the slip.
                        mSDKPayInfo.setSignature(signArray);
                        mHandler.obtainMessage(10, signString).sendToTarget();
                    }
                }).start();

            } else {
                Toast.makeText(this, getString(R.string.sdk_ui_hand_sign_toast_re_sign), Toast.LENGTH_SHORT).show();
            }

        } else if (viewId == R.id.sdk_ui_title_left_tv) {
            abortPayment();

        } else if (viewId == R.id.sdk_ui_title_right_tv) {
            clearGesture();
            // The label records the current layout: vertical text switches to horizontal and any
            // other text to vertical. onCreate sets the horizontal text, so the first tap turns
            // the pad.
            if (mSignSetTv.getText().equals(getString(R.string.sdk_ui_hand_sign_ver_screen))) {
                setHorizontalLayout();
            } else {
                setVerticalLayout();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_act_hand_sign);

        int[] screenMetrics = DisplayUtils.getScreenMetrics(this);
        mScreenWidth = screenMetrics[0];
        mScreenHeight = screenMetrics[1];
        mStatusH = screenMetrics[2];

        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        mSignSetTv = findViewById(R.id.sdk_ui_title_right_tv);
        mSignSetTv.setText(R.string.sdk_ui_hand_sign_hor_screen);
        mSignSetTv.setVisibility(View.VISIBLE);
        mSignSetTv.setOnClickListener(this);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText(R.string.sdk_ui_hand_sign_title);

        mSignContainer = findViewById(R.id.sdk_ui_hand_sign_container);

        // Integer division happens first. A width of 1080 gives 1080 / 3 * 2 = 720 px plus 20 dp.
        int signHeight = DisplayUtils.dip2px(this, 20) + mScreenWidth / 3 * 2;
        mSignGesture = findViewById(R.id.sdk_ui_hand_sign_gesture);
        mSignGesture.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, signHeight));
        // The one-hour fade offset keeps strokes visible. The multiple stroke type joins separate
        // strokes into one gesture, so a signature can lift the finger.
        mSignGesture.setFadeOffset(3600000);
        mSignGesture.setGestureStrokeWidth(4);
        mSignGesture.setGestureColor(Color.BLACK);
        mSignGesture.setGesture(new Gesture());
        mSignGesture.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        mSignGesture.addOnGesturingListener(this);

        findViewById(R.id.sdk_ui_hand_sign_sure).setOnClickListener(this);
        findViewById(R.id.sdk_ui_hand_sign_overwrite).setOnClickListener(this);

        // The later steps fill in signature, sign path and slip info on this deserialized object
        // before it is passed to SuccessActivity.
        mSDKPayInfo = (SDKPayInfo2) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSignGesture != null) {
            mSignGesture.removeOnGesturingListener(this);
            mSignGesture.clear(true);
            mSignGesture = null;
        }
    }

    @Override
    public void onGesturingStarted(GestureOverlayView overlay) {
    }

    @Override
    public void onGesturingEnded(GestureOverlayView overlay) {
        isDrawOk = true;
    }
}

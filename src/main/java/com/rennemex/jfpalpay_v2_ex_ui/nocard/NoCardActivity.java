/*
 * Runs a QR-code payment screen. It starts either a union QR payment or a no-card payment through
 * the RenneMexPay singleton, shows any returned code as a QR image, then polls for the result
 * until the server gives a final code. Control passes from the pay listeners into a Handler whose
 * message 2 starts each poll on a new thread. The shared ResponseCallback reads each reply and
 * either queues another poll or ends the screen with the reply JSON. The destroyed flag is shared
 * by onClick, onDestroy and the callback, and stops re-polling once the swiper screen takes over
 * or the screen is destroyed.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.util.BitmapUtils2;
import com.rennemex.jfpalpay_v2_ui.util.PayRequestManager;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

public class NoCardActivity extends VoiceBaseActivity implements View.OnClickListener {

    private PayInfo payInfo;
    /**
     * Request code for the swiper screen; onActivityResult only forwards results that come back
     * with it.
     */
    private final int swiperRequestCode=99;

    private ImageView qrImageView;
    private NoCardInfo noCardInfo;

    /**
     * Set on destroy and when the swiper screen is opened. Once it is true, an "OPQ84" reply no
     * longer schedules a poll, and leaves the result to the swiper screen.
     */
    private boolean destroyed = false;

    /**
     * Indexed in step with payTitles: WK_002 uses index 0, WK_003 index 1 and WK_004 index 2. Any
     * other biz code keeps the layout's default title and image.
     */
    private int [] payIcons = new int[] {R.mipmap.sdk_ui_icon_wx,R.mipmap.sdk_ui_icon_zfb,R.mipmap.sdk_ui_icon_ylewm};
    private String [] payTitles = new String[] {"微信支付","支付宝支付","银联支付"};
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payInfo = (PayInfo) getIntent().getSerializableExtra(RenneMexPay.PAY_PAY_INFO);

        // WK_014 skips setContentView and initViews, so qrImageView stays null on this path. Only
        // message 1 uses it, and only startNoCardPay sends message 1.
        if(payInfo.getBizCode().equals("WK_014")){
            startUnionQrPay();
        } else {
            setContentView(R.layout.sdk_ex_ui_act_nocrad);
            initViews();
            startNoCardPay();
        }
    }

    private void initViews() {
        View payImgView = findViewById(R.id.pay_sdk_nocard_textimg);
        TextView sendCardImgTv = findViewById(R.id.pay_sdk_qr_send);
        TextView titleTipTv = findViewById(R.id.sdk_ui_title_tip_tv);
        qrImageView = findViewById(R.id.pay_sdk_qr_show);
        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        sendCardImgTv.setOnClickListener(this);
        switch(payInfo.getBizCode()){
            case "WK_002":
                titleTipTv.setText(payTitles[0]);
                payImgView.setBackgroundResource(payIcons[0]);
                break;
            case "WK_003":
                titleTipTv.setText(payTitles[1]);
                payImgView.setBackgroundResource(payIcons[1]);
                break;
            case "WK_004":
                titleTipTv.setText(payTitles[2]);
                payImgView.setBackgroundResource(payIcons[2]);
                break;
            default:
                break;
        }

        // Each entry is "sn&terminalCode"
        if(payInfo != null && payInfo.getAppType().equals(RenneMexPay.YMI_SDK) && payInfo.getSnList() != null)
            for (String sn : payInfo.getSnList()){
                // Every pass overwrites the same two fields, so with several entries only the last
                // entry's sn and terminal code remain. An entry without "&" has no index 1 and
                // throws.
                String [] snAndClientSn = sn.split("&");
                payInfo.setSnCode(snAndClientSn[0]);
                payInfo.setSysTerminalCode(snAndClientSn[1]);
            }
    }

    protected void showToast(String content){
        Toast.makeText(this,content,Toast.LENGTH_LONG).show();
    }

    private void startUnionQrPay(){
        showLoading();
        RenneMexPay.getInstance().unionQRPay(this, payInfo, new PayCallStateListener() {
            @Override
            public void onSuccessCall(String s, Object... objects) {
                noCardInfo = new NoCardInfo(s);
                noCardInfo.setBizCode(payInfo.getBizCode());

                // On success the loading view stays up while message 2 starts polling, and no QR
                // image is drawn. On failure the raw body is returned as this screen's result.
                if (noCardInfo.isSuccess()) {
                    handler.sendEmptyMessage(2);
                } else {
                    dismissLoading();
                    finishWithResult(RESULT_CODE_NO_CARD_PAY, s);
                }
            }
        });
    }
    private void startNoCardPay() {
        showLoading();
        RenneMexPay.getInstance().noCardPay(this, payInfo, new PayCallStateListener() {

            @Override
            public void onSuccessCall(String body, Object... objects) {
                dismissLoading();

                noCardInfo = new NoCardInfo(body);
                noCardInfo.setBizCode(payInfo.getBizCode());

                if (noCardInfo.isSuccess()) {
                    // Message 1 is queued before message 2, so the handler draws the QR image
                    // before the first poll starts.
                    handler.obtainMessage(1,noCardInfo.getQrCode()).sendToTarget();
                    handler.sendEmptyMessage(2);
                } else {
                    finishWithResult(RESULT_CODE_NO_CARD_PAY, body);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == swiperRequestCode) {
            // Hands the swiper screen's result code and data straight back as this screen's
            // result.
            setResult(resultCode,data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.sdk_ui_title_left_tv){
            // The title's back control ends the payment with SDK01 and the pay type.
            finishWithCode(ResultCodes.SDK01, payInfo.getPayType());
        }else if(view.getId() == R.id.pay_sdk_qr_send){
            Intent intent = new Intent(this, NoCardSwiperActivity.class);
            intent.putExtra("com.rennemex.jfpalpay.payModel_nocard",noCardInfo);
            intent.putExtra(RenneMexPay.PAY_PAY_INFO,payInfo);
            startActivityForResult(intent,swiperRequestCode);
            // From here an "OPQ84" reply no longer queues a poll, so the outcome comes from the
            // swiper screen through onActivityResult.
            destroyed = true;
        }
    }



    /**
     * Receives every poll reply. qrPayResult invokes it from the worker thread that message 2
     * starts.
     */
    ResponseCallback callback = new ResponseCallback() {

        @Override
        protected void onError(ResponseBuilder builder) {
            dismissLoading();
            // Only an error with data is kept as the last pay result; every error ends the screen.
            if (builder.hasData()) {
                new SDKPayInfo2().save(new ResponseParser().parseError(builder.getData()));
            }
            finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, PayRequestManager.toJson(builder).toString());
        }

        @Override
        protected void onResponse(ResponseBuilder builder) {

            NoCardInfo info = new NoCardInfo(builder);

            // Still processing: poll again after a delay
            if (info.getRespCode().equals("OPQ84")) {
                // Each "OPQ84" reply shows a toast and queues exactly one more poll 3000 ms later,
                // unless the screen is gone or the swiper screen has the payment.
                if (!destroyed) {
                    handler.obtainMessage(3,"交易处理中").sendToTarget();
                    handler.sendEmptyMessageDelayed(2, 3000);
                }
            } else if (info.getRespCode().equals("0000")) {
                // Final success: the parsed data is saved through SDKPayInfo2 before the screen
                // ends with the reply JSON.
                dismissLoading();
                new SDKPayInfo2().save(new ResponseParser().parseSuccess(builder.getData()));
                finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, PayRequestManager.toJson(builder).toString());
            } else {
                // Any other response code ends polling and returns the reply without saving it.
                dismissLoading();
                finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, PayRequestManager.toJson(builder).toString());
            }
        }
    };

    /**
     * Bound to the looper of the thread that builds the activity, so messages 1 and 3 update views
     * on that thread. Message 1 draws obj as a QR bitmap, message 2 starts one poll, and message 3
     * shows obj as a long toast.
     */
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:

                    qrImageView.setImageBitmap(BitmapUtils2.createQrCode((String) msg.obj));
                    break;
                case 2:
                    // The network call runs off the handler's thread. Each reply queues at most
                    // one next poll, so polls follow one after another, 3000 ms apart.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RenneMexPay.getInstance().qrPayResult(payInfo,callback);
                        }
                    }).start();
                    break;
                case 3:
                    showToast((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Set before super.onDestroy. Queued messages are removed, so no poll starts after it.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // A back key press ends the payment with SDK01, the same as the title's back control.
            finishWithCode(ResultCodes.SDK01, payInfo.getPayType());
        }
        return false;
    }
}

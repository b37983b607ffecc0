/*
 * Shows the sales slip returned by the card payment and lets the user save it as an image.
 * onCreate reads the pay info from the intent, fills each slip row (hiding rows with empty
 * values), and draws the stored signature bytes. Saving checks the storage permission on Android
 * 6.0 and above and captures the scroll view on the UI thread. It then writes the file on a worker
 * thread, and handler message 10 triggers a media scan, a toast, and a finish with SDK00 and the
 * response message. The saved flag, shared by onClick, saveSlipImage and the permission callback,
 * lets at most one save start for each instance.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.util.BitmapUtils2;

import java.io.File;

/**
 * @description: 成功界面
 */
public final class SuccessActivity extends BaseActivity implements View.OnClickListener {

    /**
     * savedTipPrefix + path + savedTipSuffix forms the message shown after saving.
     */
    private String error = "签购单保存失败!";
    private String savedTipPrefix = "请前往 相册 或 ";
    private String savedTipSuffix = "查看签购单!";
    /**
     * Set before the capture starts and not cleared afterwards, so later taps on the save button
     * only show savedTip.
     */
    private boolean saved = false;
    /**
     * Stays empty until message 10 arrives, so a tap while the file is being written shows
     * nothing.
     */
    private String savedTip = "";
    private TextView leftTitle;
    private SDKPayInfo2 mSDKPayInfo = null;
    private ImageView signatureImageView;
    private TextView rightTitle;
    private ImageView leftImage;
    private LinearLayout contentLayout;
    private ScrollView scrollView;

    // 10 is sent once the slip image has been saved
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    String path = (String) msg.obj;
                    // The media scanner broadcast makes the new file visible to gallery apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    showToast(savedTipPrefix + path + savedTipSuffix);
                    savedTip = savedTipPrefix + path + savedTipSuffix;
                    // After a save the screen finishes at once, with SDK00's code and the response
                    // message that HandSignActivity put in the intent.
                    setResultAndFinish(ResultCodes.SDK00.getCode(), getIntent().getStringExtra("com.rennemex.jfpalpay.response"));
                    break;
            }
        }
    };

    private void saveSlipImage() {
        if (saved) {
            return;
        }
        saved = true;
        try {
            // Capture runs on the UI thread because it draws views. It is given the content's
            // measured height so that rows scrolled out of view are included.
            final Bitmap bitmap = BitmapUtils2.captureView(scrollView, null, LinearLayout.LayoutParams.MATCH_PARENT, contentLayout.getMeasuredHeight());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The current time in milliseconds is used as the file name argument, and the
                    // returned path is posted to the handler.
                    final String path = BitmapUtils2.saveBitmap(bitmap, "" + System.currentTimeMillis());
                    handler.obtainMessage(10, path).sendToTarget();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            showToast(error);
        }
    }

    private void showSlipInfo(SalesSlipInfo billInfo) {
        if (billInfo == null) {
            return;
        }
        // 终端号
        setFieldText(R.id.sdk_ui_success_tv_terminal_id, billInfo.getTerminalId());
        // 商户号
        setFieldText(R.id.sdk_ui_success_tv_merchant_no, billInfo.getMerchantNo());
        // 商户名
        setFieldText(R.id.sdk_ui_success_tv_merchant_name, billInfo.getMerchantName());
        // 签购单号
        setFieldText(R.id.sdk_ui_success_tv_order_id, billInfo.getOrderId());
        // 发卡方
        setFieldText(R.id.sdk_ui_success_tv_issuing_bank, billInfo.getIssuingBank());
        // 收单行
        setFieldText(R.id.sdk_ui_success_tv_acquiring_bank, billInfo.getAcquiringBank());
        // 卡号
        setFieldText(R.id.sdk_ui_success_tv_card_no, billInfo.getCardNo());
        // 交易类型
        setFieldText(R.id.sdk_ui_success_tv_transaction_type, billInfo.getTransactionType());
        // 卡有效期
        setFieldText(R.id.sdk_ui_success_tv_expiry, billInfo.getExpiry());
        // 银联/联卡
        setFieldText(R.id.sdk_ui_success_tv_bank_card_association, billInfo.getBankCardAssociation());
        // 批次/凭证号
        setFieldText(R.id.sdk_ui_success_tv_select_id, billInfo.getSelectId());
        // 日期时间
        setFieldText(R.id.sdk_ui_success_tv_date_time, billInfo.getDateTime());
        // 金额
        setFieldText(R.id.sdk_ui_success_tv_amount, "￥ " + billInfo.getAmount());

        // 签名
        if (mSDKPayInfo.getSignature() != null) {
            signatureImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            signatureImageView.post(new Runnable() {
                @Override
                public void run() {
                    signatureImageView.setImageBitmap(BitmapUtils2.decodeBitmap(mSDKPayInfo.getSignature()));
                }
            });
        } else {
            findViewById(R.id.sdk_ui_success_text_signature).setVisibility(View.GONE);
        }
    }

    private void setFieldText(int id, String value) {
        // Each row's TextView is expected to sit in a FrameLayout. Any exception here, such as a
        // missing view or a different parent type, is printed so the remaining rows still get
        // filled.
        try {
            TextView tv = findViewById(id);
            if (TextUtils.isEmpty(value)) {
                // hide the parent layout of the TextView
                ((FrameLayout) tv.getParent()).setVisibility(View.GONE);
            } else {
                tv.setText(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.sdk_ui_title_left_tv) {
            setResultAndFinish(ResultCodes.SDK00.getCode(), getIntent().getStringExtra("com.rennemex.jfpalpay.response"));
        } else if (viewId == R.id.sdk_ui_title_right_tv) {
            if (!saved) {
                // Runtime permission only exists from Android 6.0. Request code 1 is matched in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        // Permission has already been granted
                        saveSlipImage();
                    }
                } else {
                    saveSlipImage();
                }

            } else if (savedTip.length() > 0) {
                // While a save is running, savedTip is still empty and the tap does nothing.
                showToast(savedTip);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_act_success);
        mSDKPayInfo = (SDKPayInfo2) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
        leftTitle = findViewById(R.id.sdk_ui_title_left_tv);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText(R.string.sdk_ui_success_title);
        rightTitle = findViewById(R.id.sdk_ui_title_right_tv);
        leftImage = findViewById(R.id.sdk_ui_success_left_img);
        contentLayout = findViewById(R.id.sdk_ui_success_content);
        signatureImageView = findViewById(R.id.sdk_ui_success_img_signature);
        scrollView = findViewById(R.id.sdk_ui_success_layout);
        // Without the pay info extra, the title buttons get no click listeners and the slip stays
        // empty. The back key is also blocked, so the screen can't be left from here.
        if (mSDKPayInfo != null) {
            SalesSlipInfo billInfo = mSDKPayInfo.getSalesSlipInfo();
            // Posted so that the icon's width is measured after layout. That width then becomes
            // equal left and right margins for the content.
            leftImage.post(new Runnable() {
                @Override
                public void run() {
                    int margin = leftImage.getWidth();
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                    p.leftMargin = margin;
                    p.rightMargin = margin;
                    contentLayout.setLayoutParams(p);
                }
            });
            // Removes the title's left drawables and turns it into the Complete button.
            leftTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            leftTitle.setText(R.string.sdk_ui_success_complete);
            leftTitle.setOnClickListener(this);
            rightTitle.setVisibility(View.VISIBLE);
            rightTitle.setText(R.string.sdk_ui_success_save);
            rightTitle.setOnClickListener(this);
            showSlipInfo(billInfo);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // block the back
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial leaves saved false, so the next tap on save asks for the permission
                    // again.
                    saveSlipImage();
                }
                return;
            }
        }
    }
}

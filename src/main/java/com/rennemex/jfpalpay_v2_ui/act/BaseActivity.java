/*
 * Shared base for the payment screens. It ends an activity in one of two ways: with a result
 * intent, or with a broadcast carrying a code and a message under the common message key. It shows
 * and hides a loading overlay over the whole window through a handler, and sets the
 * screenshot-blocking window flag on every resume. showLoading and hideLoading only post messages,
 * so subclasses can call them from a worker thread while the handler does the view work on the
 * looper of the thread that built the activity. A back key press becomes an SDK01 abort result.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresPermission;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.util.PayRequestManager;
import com.rennemex.jfpalpay_v2_ui.util.ScreenSecureHelper;
import com.rennemex.jfpalpay_v2_ui.wid.loading.LoadingView;

public class BaseActivity extends Activity {

    private ScreenSecureHelper screenHelper = new ScreenSecureHelper();

    private LoadingView loadingView;

    // 0 shows the loading view, 1 hides it
    Handler uiHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0:
                    // The overlay is created on the first show, added to the decor view (cast to
                    // FrameLayout), and then reused. A hide that comes before any show does
                    // nothing.
                    if (loadingView == null) {
                        loadingView = new LoadingView(BaseActivity.this);
                        FrameLayout rootLayout = (FrameLayout) (getWindow().getDecorView());
                        rootLayout.addView(loadingView);
                    }
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.startLoading();
                    break;

                case 1:
                    if(loadingView != null) {
                        loadingView.stopLoading();
                        loadingView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };


    /**
     * resultCode is passed to setResult as it is. The message goes under the same "msg" key that
     * finishWithResultCode and broadcastPayResult use.
     */
    public void setResultAndFinish(int resultCode, String message) {
        Intent intent = new Intent();
        intent.putExtra(RenneMexPay.PAY_MSG, message);
        setResult(resultCode, intent);
        finish();
    }

    protected void finishWithResult(ResultCodes resultCode) {
        // Result code 100 marks a finish with an empty message. finishWithResultMessage uses 101
        // instead.
        finishWithResultCode(resultCode, "", 100);
    }

    protected void finishWithResultMessage(ResultCodes resultCode, String message) {
        finishWithResultCode(resultCode, message, 101);
    }

    /**
     * The ResultCodes value goes only into the response built by PayRequestManager.buildResponse,
     * stored in string form. setResult receives activityResultCode.
     */
    protected void finishWithResultCode(ResultCodes resultCode, String message, int activityResultCode) {
        Intent intent = new Intent();
        String responseMsg = PayRequestManager.buildResponse(resultCode, message).toString();
        intent.putExtra(RenneMexPay.PAY_MSG, responseMsg);
        setResult(activityResultCode, intent);
        finish();
    }

    protected void broadcastPayResult(String code, String message) {
        Intent intent = new Intent();
        intent.setAction("com.rennemex.jfpalpay.pay.result");
        intent.putExtra(RenneMexPay.PAY_CODE, code);
        // Concatenating with "" turns a null message into the text "null" rather than a missing
        // extra.
        intent.putExtra(RenneMexPay.PAY_MSG, "" + message);
        sendBroadcast(intent);
        finish();
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showLoading() {
        // Posting a message instead of touching the view lets this run from a worker thread.
        uiHandler.obtainMessage(0).sendToTarget();
    }

    protected void hideLoading() {
        uiHandler.obtainMessage(1).sendToTarget();
    }

    protected void abortPayment() {
        // SDK01's numeric code is passed straight to setResult as the activity result code.
        setResultAndFinish(ResultCodes.SDK01.getCode(), ResultCodes.SDK01.getValue());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onResume checks screenHelper for null, so it is no longer used after this point.
        screenHelper = null;
        loadingView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Activity.onKeyDown is not called, so the default back handling is replaced by
        // aborting with SDK01.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            abortPayment();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //close the screen shot
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (screenHelper != null) {
            screenHelper.check(this);
        }
    }


    @Override
    public void startActivityForResult(@RequiresPermission Intent intent, int requestCode) {

        super.startActivityForResult(intent, requestCode);
        //  跳转界面动画
        overridePendingTransition(R.anim.pay_sdk_alpha_fade_in, R.anim.pay_sdk_alpha_fade_out);

    }


}

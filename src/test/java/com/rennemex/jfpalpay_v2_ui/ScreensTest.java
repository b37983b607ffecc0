/*
 * Opens two SDK screens directly under Robolectric and checks what they draw. NoCardActivity must
 * show the title and icon that belong to its bizCode. SuccessActivity shows a sales slip, hides
 * the rows the slip leaves empty, and writes the slip image once when save is tapped, however
 * often the tap comes, then finishes with SDK00. No server rule runs in this class, so only what
 * the screens do without replies is checked.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity;
import com.rennemex.jfpalpay_v2_ui.act.SuccessActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void noCardScreenShowsTitleAndIconOfItsBizCode() {
        // cases and icons are parallel arrays: entry i of icons is the icon expected for cases[i].
        String[][] cases = {{"WK_002", "微信支付"}, {"WK_003", "支付宝支付"}, {"WK_004", "银联支付"}};
        int[] icons = {R.mipmap.sdk_ui_icon_wx, R.mipmap.sdk_ui_icon_zfb, R.mipmap.sdk_ui_icon_ylewm};
        for (int i = 0; i < cases.length; i++) {
            // Only bizCode and appType are set, because the checks cover only what setup draws
            // from the bizCode.
            PayInfo payInfo = new PayInfo();
            payInfo.setBizCode(cases[i][0]);
            payInfo.setAppType("host");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoCardActivity.class)
                    .putExtra(RenneMexPay.PAY_PAY_INFO, payInfo);
            NoCardActivity activity = Robolectric.buildActivity(NoCardActivity.class, intent).setup().get();
            assertEquals(cases[i][1], ((TextView) activity.findViewById(R.id.sdk_ui_title_tip_tv)).getText().toString());
            // Robolectric's shadow records which resource a drawable was loaded from, so the
            // background is compared by resource id rather than by pixels.
            assertEquals(icons[i], shadowOf(activity.findViewById(R.id.pay_sdk_nocard_textimg).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void successScreenShowsTheSlipAndHidesEmptyRows() {
        SalesSlipInfo slip = new SalesSlipInfo();
        slip.setMerchantName("Corner Shop");
        slip.setCardNo("622202******1234");
        slip.setAmount("12.50");
        SDKPayInfo2 payInfo = new SDKPayInfo2(new PayInfo());
        payInfo.setSalesSlipInfo(slip);
        SuccessActivity activity = Robolectric.buildActivity(SuccessActivity.class, payModelIntent(SuccessActivity.class, payInfo)).setup().get();
        assertEquals("Corner Shop", text(activity.findViewById(R.id.sdk_ui_success_tv_merchant_name)));
        assertEquals("622202******1234", text(activity.findViewById(R.id.sdk_ui_success_tv_card_no)));
        // The amount is shown after the currency sign and a space, so "12.50" reads "￥ 12.50".
        assertEquals("￥ 12.50", text(activity.findViewById(R.id.sdk_ui_success_tv_amount)));
        // A slip field that is not set hides the whole row, the parent of its text view. Here
        // terminalId is unset while cardNo is set.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.sdk_ui_success_tv_terminal_id).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.sdk_ui_success_tv_card_no).getParent()).getVisibility());
        // The slip has no signature, so its signature view is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.sdk_ui_success_text_signature).getVisibility());
        assertEquals("保存", text(activity.findViewById(R.id.sdk_ui_title_right_tv)));
    }

    @Test
    public void saveWritesTheSlipImageOnce() {
        // Granting the permission and mounting storage both come before the screen opens, so the
        // save is neither blocked nor skipped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SalesSlipInfo slip = new SalesSlipInfo();
        slip.setAmount("1.00");
        SDKPayInfo2 payInfo = new SDKPayInfo2(new PayInfo());
        payInfo.setSalesSlipInfo(slip);
        SuccessActivity activity = Robolectric.buildActivity(SuccessActivity.class, payModelIntent(SuccessActivity.class, payInfo)).setup().get();
        View save = activity.findViewById(R.id.sdk_ui_title_right_tv);
        // The second tap must not write a second image; the count below proves it.
        save.performClick();
        save.performClick();
        TestHost.waitFor(activity::isFinishing);
        // listFiles gives null if the folder was never made, which fails the test. The count of
        // one assumes the folder held no file before.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "SalesSlip").listFiles();
        assertEquals(1, saved.length);
        assertEquals(ResultCodes.SDK00.getCode(), shadowOf(activity).getResultCode());
    }

    private static Intent payModelIntent(Class<?> screen, SDKPayInfo2 payInfo) {
        // The key is a literal that must match the one SuccessActivity reads its SDKPayInfo2 from;
        // a mismatch leaves the screen without a slip.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("com.rennemex.jfpalpay.payModel", payInfo);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

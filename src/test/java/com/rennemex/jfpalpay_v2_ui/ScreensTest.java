package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void noCardScreenShowsTitleAndIconOfItsBizCode() {
        String[][] cases = {{"WK_002", "微信支付"}, {"WK_003", "支付宝支付"}, {"WK_004", "银联支付"}};
        int[] icons = {R.mipmap.sdk_ui_icon_wx, R.mipmap.sdk_ui_icon_zfb, R.mipmap.sdk_ui_icon_ylewm};
        for (int i = 0; i < cases.length; i++) {
            PayInfo payInfo = new PayInfo();
            payInfo.setBizCode(cases[i][0]);
            payInfo.setAppType("host");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoCardActivity.class)
                    .putExtra(RenneMexPay.PAY_PAY_INFO, payInfo);
            NoCardActivity activity = Robolectric.buildActivity(NoCardActivity.class, intent).setup().get();
            assertEquals(cases[i][1], ((TextView) activity.findViewById(R.id.sdk_ui_title_tip_tv)).getText().toString());
            assertEquals(icons[i], shadowOf(activity.findViewById(R.id.pay_sdk_nocard_textimg).getBackground()).getCreatedFromResId());
        }
    }
}

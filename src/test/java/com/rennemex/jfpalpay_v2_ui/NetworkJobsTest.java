/*
 * Exercises the SDK's server calls against the TestHost rule: orderAuth, card payment with
 * signature upload, balance and withdrawal, executeTask, QR orders, the reprint lookup, and
 * timeout retry. run hands a fresh Recorder to one SDK call. api adapts a PayApi call to a
 * ResponseCallback and blocks until either branch answers. The rule's server is shared by the
 * whole class, and each test uses its own merchant code, M3 through M9, so balances and orders do
 * not mix.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.example.PayExample;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    private static TestHost.Recorder run(Consumer<TestHost.Recorder> task) {
        TestHost.Recorder recorder = new TestHost.Recorder();
        task.accept(recorder);
        return recorder;
    }

    /**
     * The callback may run on OkHttp's thread, so the answer crosses over through an
     * AtomicReference. Overriding onResponse catches successes, because onSuccess forwards to it.
     */
    private static ResponseBuilder api(Consumer<ResponseCallback> call) {
        AtomicReference<ResponseBuilder> answer = new AtomicReference<>();
        call.accept(new ResponseCallback() {
            @Override
            protected void onResponse(ResponseBuilder builder) {
                answer.set(builder);
            }

            @Override
            protected void onError(ResponseBuilder builder) {
                answer.set(builder);
            }
        });
        // Polls until either branch has stored an answer, then returns it whether it is a success
        // or an error.
        TestHost.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static RenneMexPay sdk() {
        // Runs init before every use, so each test works on an initialized SDK regardless of test
        // order.
        RenneMexPay.getInstance().init(RuntimeEnvironment.getApplication(), false);
        return RenneMexPay.getInstance();
    }

    /**
     * Makes and pays a card order of the merchant: orderAuth, the signature's upload, YK_002.
     */
    private static void payByCard(String merchantCode, String amount) throws Exception {
        PayInfo payInfo = TestHost.payInfo("YK_001", merchantCode);
        TestHost.Recorder made = run(r -> sdk().orderAuth(RuntimeEnvironment.getApplication(), payInfo, r));
        assertEquals("0000", made.await().getString("code"));
        SDKPayInfo2 order = new SDKPayInfo2(payInfo);
        // The order's sysOrderId is copied from payInfo after orderAuth, so submitCardPayment pays
        // the order the server just accepted.
        order.setSysOrderId(payInfo.getSysOrderId());
        order.setCardInfo("6222020200112233445=2712");
        order.setAmount(amount);
        ResponseBuilder upload = api(c -> PayApi.getInstance().uploadHandSign(order, "aGFuZA==", c));
        // The upload reply's "path" becomes the order's signPath before the payment is submitted.
        order.setSignPath(new JSONObject(upload.getData()).getString("path"));
        assertTrue(api(c -> PayApi.getInstance().submitCardPayment(order, c)).isSuccess());
    }

    @Test
    public void balanceAccountAndWithdrawalFollowPaidCardPayments() throws Exception {
        payByCard("M3", "100.00");
        PayInfo merchant = TestHost.payInfo("", "M3");
        JSONObject balance = run(r -> sdk().queryAccountMoney(RuntimeEnvironment.getApplication(), merchant, r)).await();
        // The single paid card payment of 100.00 is the merchant's whole balance.
        assertEquals("100.00", balance.getJSONObject("data").getString("balance"));

        merchant.setAmount("30.00");
        JSONObject withdrawn = run(r -> sdk().withdrawalsTask(RuntimeEnvironment.getApplication(), merchant, r)).await();
        // Withdrawing 30.00 leaves 100.00 - 30.00 = 70.00.
        assertEquals("70.00", withdrawn.getJSONObject("data").getString("balance"));

        merchant.setAmount("80.00");
        TestHost.Recorder over = run(r -> sdk().withdrawalsTask(RuntimeEnvironment.getApplication(), merchant, r));
        // Asking for 80.00 exceeds the 70.00 left, and the server refuses with E301.
        assertEquals("E301", over.await().getString("code"));
        assertEquals(List.of(PayCallStateListener.ID_ERROR), over.states);
        // The listener sees only ID_ERROR, and the SDK maps the refusal to SDK06.
        assertEquals(ResultCodes.SDK06, over.error);

        JSONObject account = run(r -> sdk().queryWithdrawalsAccountTask(RuntimeEnvironment.getApplication(), merchant, r)).await().getJSONObject("data");
        assertEquals("100.00", account.getString("income"));
        assertEquals("30.00", account.getString("withdrawn"));
        // The refused withdrawal changed nothing: income 100.00, withdrawn 30.00, balance 70.00.
        assertEquals("70.00", account.getString("balance"));
    }

    @Test
    public void executeTaskSendsItsBodyWithOrWithoutTheHostsFields() throws Exception {
        payByCard("M4", "12.00");
        HashMap<String, Object> body = new HashMap<>();
        body.put("orgCode", "ORG1");
        body.put("bizCode", "QB_001");
        body.put("merchantCode", "M4");
        // With a null header, the body alone reaches the server, and the reply carries the 12.00
        // balance.
        JSONObject plain = run(r -> sdk().executeTask(RuntimeEnvironment.getApplication(), "rc-server/openpay/public", body, null, r)).await();
        assertEquals("12.00", plain.getJSONObject("data").getString("balance"));

        HashMap<String, Object> header = new HashMap<>();
        header.put("appCode", "HOST_APP");
        header.put("bizCode", "QB_002");
        header.put("timestamp", "20261216120000");
        // With a header, whose bizCode QB_002 differs from the body's QB_001, the reply carries an
        // "income" field instead.
        JSONObject withHeader = run(r -> sdk().executeTask(RuntimeEnvironment.getApplication(), "rc-server/openpay/public", body, header, r)).await();
        assertEquals("12.00", withHeader.getJSONObject("data").getString("income"));
    }

    @Test
    public void orderAuthReportsItsStatesAndRefusesAnOrderTwice() throws Exception {
        PayInfo payInfo = TestHost.payInfo("YK_001", "M5");
        TestHost.Recorder first = run(r -> sdk().orderAuth(RuntimeEnvironment.getApplication(), payInfo, r));
        assertEquals(payInfo.getSysOrderId(), first.await().getJSONObject("data").getString("sysOrderId"));
        assertEquals(List.of(PayCallStateListener.ID_ORDER_AUTH, PayCallStateListener.ID_ORDER_AUTH_SUCCESS), first.states);

        // The same payInfo, with the same sysOrderId, is sent a second time.
        TestHost.Recorder again = run(r -> sdk().orderAuth(RuntimeEnvironment.getApplication(), payInfo, r));
        assertEquals("E202", again.await().getString("code"));
        assertEquals(List.of(PayCallStateListener.ID_ORDER_AUTH, PayCallStateListener.ID_ERROR), again.states);
        // The server's E202 reaches the listener as ID_ERROR, with SDK05 as the SDK's code.
        assertEquals(ResultCodes.SDK05, again.error);
    }

    @Test
    public void timedOutCardPaymentIsRetriedAsSetThenFails() throws Exception {
        String transUrl = PayApi.transUrl;
        List<String> codes = new CopyOnWriteArrayList<>();
        // The socket accepts connections but never answers, so each request waits until its
        // timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            PayApi.transUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // With one-second timeouts and a third argument of 1, the test expects exactly two
            // onError calls: SDK15 for the retried timeout, then SDK04 as the final failure.
            sdk().setConnectTimeout(1, 1, 1);
            SDKPayInfo2 order = new SDKPayInfo2(TestHost.payInfo("YK_001", "M9"));
            order.setCardInfo("6222020200112233445=2712");
            PayApi.getInstance().submitCardPayment(order, new ResponseCallback() {
                @Override
                protected void onError(ResponseBuilder builder) {
                    codes.add(builder.getCode());
                }
            });
            TestHost.waitFor(() -> codes.size() == 2);
        } finally {
            PayApi.transUrl = transUrl;
            // Restores the address and timeouts that the other tests rely on.
            sdk().setConnectTimeout(20, 20, 0);
        }
        assertEquals(List.of("SDK15", "SDK04"), codes);
    }

    @Test
    public void qrPayResultAndReOrPayReadTheOrdersState() throws Exception {
        PayInfo payInfo = TestHost.payInfo("WK_004", "M6");
        TestHost.Recorder made = run(r -> sdk().noCardPay(RuntimeEnvironment.getApplication(), payInfo, r));
        JSONObject order = made.await().getJSONObject("data");
        // noCardPay reports only ID_NOCARD_PAY before its answer.
        assertEquals(List.of(PayCallStateListener.ID_NOCARD_PAY), made.states);
        ResponseBuilder unpaid = api(c -> sdk().qrPayResult(payInfo, c));
        // Before any payment, the order's result comes back with respCode "OPQ84".
        assertEquals("OPQ84", new JSONObject(unpaid.getData()).getString("respCode"));

        PayInfo reprint = TestHost.payInfo("CPK_001", "M6");
        SDKPayInfo2 paid = new SDKPayInfo2(reprint);
        // The reprint looks the order up by the transNo taken from the noCardPay reply.
        paid.setTransNo(order.getString("transNo"));
        // A null second argument is accepted, and the reply names the original order's sysOrderId.
        ResponseBuilder reOrPay = api(c -> PayApi.getInstance().submitReOrPay(paid, null, c));
        assertEquals(payInfo.getSysOrderId(), new JSONObject(reOrPay.getData()).getString("sysOrderId"));

        // A second payInfo from TestHost, never sent through noCardPay, gets E204 from the result
        // query.
        ResponseBuilder unknown = api(c -> sdk().qrPayResult(TestHost.payInfo("WK_004", "M6"), c));
        assertEquals("E204", unknown.getCode());
    }

    @Test
    public void showQRcodeHandsTheCodesBitmapAndMerchant() throws Exception {
        PayInfo payInfo = TestHost.payInfo("WK_002", "M7");
        String url = run(r -> sdk().noCardPay(RuntimeEnvironment.getApplication(), payInfo, r)).await().getJSONObject("data").getString("qrCode");
        TestHost.Recorder shown = run(r -> sdk().showQRcode("Corner Shop", url, r));
        assertEquals(List.of(PayCallStateListener.ID_NOCARD_SHOW), shown.states);
        // showQRcode passes the bitmap as args[0] and the merchant name as args[1], under
        // ID_NOCARD_SHOW.
        assertEquals("Corner Shop", shown.args[1]);
        // The encoded QR content is decoded back from the bitmap and must contain "0000".
        assertTrue(PayExample.scan((Bitmap) shown.args[0]).contains("0000"));
        // After the code has been shown, the result query reports respCode "0000" instead of the
        // unpaid "OPQ84" seen in the test above.
        assertEquals("0000", new JSONObject(api(c -> sdk().qrPayResult(payInfo, c)).getData()).getString("respCode"));
    }
}

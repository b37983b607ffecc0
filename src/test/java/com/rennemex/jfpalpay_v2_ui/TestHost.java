/*
 * Holds the helpers the tests share. A class rule starts PayServerStub on loopback port 18090
 * before a test class and stops it afterward. payInfo fills every field an order request needs and
 * gives each order a new sysOrderId. waitFor runs the main looper until a condition holds or ten
 * seconds pass. Recorder is a PayCallStateListener that keeps what the SDK tells it, so a direct
 * SDK call can be awaited like a screen.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.stub.PayServerStub;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What a host app does around the SDK in the tests: runs the payment server stand-in where
 * ServerConfig points, fills PayInfo, and waits for answers while the main looper runs.
 */
final class TestHost {
    /**
     * Counts the orders made in this JVM. It is joined to nanoTime so two PayInfo made within the
     * same clock reading still differ.
     */
    private static final AtomicInteger ORDERS = new AtomicInteger();

    /**
     * Runs the payment server stand-in around a test class.
     */
    static ExternalResource server() {
        return new ExternalResource() {
            private PayServerStub server;

            @Override
            protected void before() throws IOException {
                // The port is fixed, so a second server on it at the same time fails to bind and
                // before throws IOException.
                server = new PayServerStub(18090);
                server.start();
            }

            @Override
            protected void after() {
                // stop(0) closes the server at once without waiting for open exchanges.
                server.stop();
            }
        };
    }

    static PayInfo payInfo(String bizCode, String merchantCode) {
        PayInfo payInfo = new PayInfo();
        payInfo.setBizCode(bizCode);
        // payType is derived from the bizCode: "WK_003" gives "pay_WK_003". backCancelsWithSdk01
        // checks that this value comes back in the result.
        payInfo.setPayType("pay_" + bizCode);
        payInfo.setAppType("host");
        payInfo.setOrgCode("ORG1");
        payInfo.setMerchantCode(merchantCode);
        payInfo.setMerchantName("Corner Shop");
        payInfo.setMobileNo("13800000000");
        payInfo.setSysTerminalCode("TERM01");
        // For example "SO" followed by the nanos and then 7 for the seventh order. PayServerStub
        // refuses a sysOrderId it already holds.
        payInfo.setSysOrderId("SO" + System.nanoTime() + ORDERS.incrementAndGet());
        return payInfo;
    }

    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not the looper's clock, because replies arrive on other
        // threads in real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs only the tasks already due; it does not move the clock, so delayed posts
            // still need idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives background threads time to deliver a reply before the next
                // round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // fail throws an AssertionError, so a condition that never holds ends the test instead of
        // hanging it.
        fail("timed out");
    }

    /**
     * A listener that records what it is told, as a host's would.
     */
    static final class Recorder extends PayCallStateListener {
        /**
         * states may be added to by a callback thread while the test reads the list, hence a
         * copy-on-write list.
         */
        final List<String> states = new CopyOnWriteArrayList<>();
        /**
         * An atomic reference lets await's polling see the body set by onSuccessCall; its being
         * non-null is the only signal that success came.
         */
        final AtomicReference<String> body = new AtomicReference<>();
        Object[] args;
        ResultCodes error;

        @Override
        public void onStateCall(String stateId, String args) {
            // Only the state id is kept; the args string is dropped.
            states.add(stateId);
        }

        @Override
        public void onErrorStateCall(ResultCodes ex) {
            error = ex;
        }

        @Override
        public void onSuccessCall(String body, Object... args) {
            this.args = args;
            this.body.set(body);
        }

        /**
         * Waits up to waitFor's ten seconds for onSuccessCall. A body that is not JSON becomes an
         * AssertionError, so tests need not declare JSONException.
         */
        JSONObject await() {
            TestHost.waitFor(() -> body.get() != null);
            try {
                return new JSONObject(body.get());
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Stand-in for the payment server, which can't be had here: a small HTTP server on loopback that
 * keeps its orders, signatures and withdrawals in memory. It decrypts each request with the
 * request's aesKey (the scheme of the DSSDKNativeSupport stand-in), checks its sign and timestamp,
 * and answers by bizCode with {"code":"0000"|error,"message":...,"data":{...}}. A GET of an
 * order's QR URL is the payer's scan and pays the order. Run it alone with: main PORT.
 */
package com.rennemex.stub;

import com.dianshua.paysdk.jni.DSSDKNativeSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PayServerStub {
    private static final String QR_PATH = "/qr/";

    private final HttpServer server;
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, String> signatures = new HashMap<>();
    private final Map<String, BigDecimal> withdrawn = new HashMap<>();
    private int transCount = 0;
    private int voucherCount = 0;

    private static final class Order {
        String sysOrderId;
        String transNo;
        String bizCode;
        String merchantCode;
        String merchantName;
        BigDecimal amount = BigDecimal.ZERO;
        boolean paid;
        boolean card;
    }

    /**
     * Thrown for a request the server refuses; its code and message make the error reply.
     */
    private static final class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public PayServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PayServerStub stub = new PayServerStub(Integer.parseInt(args[0]));
        stub.start();
        System.out.println("payment server stand-in on " + stub.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        synchronized (this) {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(QR_PATH)) {
                reply = scan(path.substring(QR_PATH.length()));
            } else {
                reply = answer(path, read(exchange.getRequestBody()));
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String scan(String transNo) {
        for (Order order : orders.values()) {
            if (order.transNo.equals(transNo) && !order.card) {
                order.paid = true;
                return "{\"code\":\"0000\",\"message\":\"paid\"}";
            }
        }
        return "{\"code\":\"E404\",\"message\":\"no such QR code\"}";
    }

    private String answer(String path, String text) {
        try {
            JSONObject request = new JSONObject(text);
            JSONObject data = path.endsWith("/v2/upload") ? upload(request) : dispatch(request);
            return new JSONObject().put("code", "0000").put("message", "success").put("data", data).toString();
        } catch (Refused e) {
            return "{\"code\":\"" + e.code + "\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | RuntimeException e) {
            return "{\"code\":\"E400\",\"message\":\"bad request\"}";
        }
    }

    private JSONObject upload(JSONObject request) throws JSONException, Refused {
        String body = request.getString("body");
        checkSign(body, request.optString("sign"));
        String handSign = new JSONObject(body).optString("handSign");
        if (handSign.isEmpty() || "null".equals(handSign)) {
            throw new Refused("E201", "no signature");
        }
        String path = "sign/" + (signatures.size() + 1) + ".png";
        signatures.put(path, handSign);
        return new JSONObject().put("path", path);
    }

    private JSONObject dispatch(JSONObject request) throws JSONException, Refused {
        String plain = decrypt(request.getString("body"), request.getString("aesKey"));
        checkSign(plain, request.optString("sign"));
        if (!request.has("timestamp")) {
            throw new Refused("E403", "no timestamp");
        }
        JSONObject body = new JSONObject(plain);
        // a public task sent with the host's own plain fields may carry its bizCode in the body only
        String bizCode = request.optString("bizCode", body.optString("bizCode"));
        switch (bizCode) {
            case "WK_002":
            case "WK_003":
            case "WK_004":
            case "YK_001":
                return newOrder(body, bizCode, false);
            case "WK_014":
                if (body.optString("authCode").isEmpty()) {
                    throw new Refused("E203", "no auth code");
                }
                return newOrder(body, bizCode, true);
            case "CPK_001":
                Order order = order(body);
                return orderData(order).put("respCode", order.paid ? "0000" : "OPQ84");
            case "YK_002":
                return cardPayment(body);
            case "QB_001":
            case "QB_002":
                return account(body, "QB_002".equals(bizCode));
            case "WD_001":
                return withdraw(body);
            default:
                throw new Refused("E100", "unknown bizCode " + bizCode);
        }
    }

    private JSONObject newOrder(JSONObject body, String bizCode, boolean paid) throws JSONException, Refused {
        String sysOrderId = body.optString("sysOrderId");
        if (sysOrderId.isEmpty() || orders.containsKey(sysOrderId)) {
            throw new Refused("E202", "no new sysOrderId");
        }
        Order order = new Order();
        order.sysOrderId = sysOrderId;
        order.transNo = String.format("T%08d", ++transCount);
        order.bizCode = bizCode;
        order.merchantCode = body.optString("merchantCode");
        order.merchantName = body.optString("merchantName");
        order.card = "YK_001".equals(bizCode);
        order.paid = paid;
        orders.put(sysOrderId, order);
        JSONObject data = orderData(order);
        if (bizCode.startsWith("WK_00")) {
            data.put("qrCode", baseUrl() + QR_PATH.substring(1) + order.transNo);
        }
        return paid ? data.put("respCode", "0000") : data;
    }

    /**
     * The order of the request's sysOrderId, or of its transNo where it sends none.
     */
    private Order order(JSONObject body) throws Refused {
        for (Order order : orders.values()) {
            if (order.sysOrderId.equals(body.optString("sysOrderId", null)) || order.transNo.equals(body.optString("transNo", null))) {
                return order;
            }
        }
        throw new Refused("E204", "no such order");
    }

    private JSONObject orderData(Order order) throws JSONException {
        return new JSONObject().put("sysOrderId", order.sysOrderId).put("transNo", order.transNo)
                .put("bizCode", order.bizCode);
    }

    /**
     * Pays a card order. cardInfo is the card's track-2 data: number '=' YYMM.
     */
    private JSONObject cardPayment(JSONObject body) throws JSONException, Refused {
        Order order = order(body);
        String[] card = body.optString("cardInfo").split("=");
        if (card[0].length() < 12 || card.length < 2 || card[1].length() < 4) {
            throw new Refused("E205", "no card");
        }
        if (!signatures.containsKey(body.optString("path"))) {
            throw new Refused("E206", "no signature");
        }
        if (order.paid) {
            throw new Refused("E207", "order paid already");
        }
        order.amount = new BigDecimal(body.getString("amount"));
        order.paid = true;
        order.card = true;
        String pan = card[0];
        return new JSONObject()
                .put("terminalId", body.optString("sysTerminalCode"))
                .put("merchantNo", order.merchantCode)
                .put("merchantName", order.merchantName)
                .put("orderId", order.transNo)
                .put("cardNo", pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4))
                .put("transactionType", "消费")
                .put("expiry", card[1].substring(0, 2) + "/" + card[1].substring(2, 4))
                .put("selectId", String.format("000001/%06d", ++voucherCount))
                .put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("amount", order.amount.toPlainString());
    }

    private BigDecimal income(String merchantCode) {
        BigDecimal income = BigDecimal.ZERO;
        for (Order order : orders.values()) {
            if (order.card && order.paid && order.merchantCode.equals(merchantCode)) {
                income = income.add(order.amount);
            }
        }
        return income;
    }

    private JSONObject account(JSONObject body, boolean whole) throws JSONException {
        String merchantCode = body.optString("merchantCode");
        BigDecimal income = income(merchantCode);
        BigDecimal out = withdrawn.getOrDefault(merchantCode, BigDecimal.ZERO);
        JSONObject data = new JSONObject().put("merchantCode", merchantCode).put("balance", income.subtract(out).toPlainString());
        return whole ? data.put("mobileNo", body.optString("mobileNo")).put("income", income.toPlainString()).put("withdrawn", out.toPlainString()) : data;
    }

    private JSONObject withdraw(JSONObject body) throws JSONException, Refused {
        String merchantCode = body.optString("merchantCode");
        BigDecimal amount = new BigDecimal(body.getString("amount"));
        BigDecimal out = withdrawn.getOrDefault(merchantCode, BigDecimal.ZERO);
        BigDecimal balance = income(merchantCode).subtract(out);
        if (amount.signum() <= 0 || amount.compareTo(balance) > 0) {
            throw new Refused("E301", "amount over the balance");
        }
        withdrawn.put(merchantCode, out.add(amount));
        return new JSONObject().put("amount", amount.toPlainString()).put("balance", balance.subtract(amount).toPlainString());
    }

    private static void checkSign(String text, String sign) throws Refused {
        if (!DSSDKNativeSupport.getInstance().getSignStr(text).equals(sign)) {
            throw new Refused("E401", "bad sign");
        }
    }

    private static String decrypt(String content, String aesKey) throws Refused {
        try {
            Cipher cipher = Cipher.getInstance(DSSDKNativeSupport.CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(aesKey), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refused("E402", "cannot decrypt");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}

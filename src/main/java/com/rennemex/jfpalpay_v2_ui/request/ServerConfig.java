/*
 * Holds the server addresses as mutable statics, read from system properties once when the class
 * loads.
 */
package com.rennemex.jfpalpay_v2_ui.request;

/**
 * Where the payment server is. Set by the system properties "rennemex.pay.baseUrl" and
 * "rennemex.pay.uploadBaseUrl" before PayApi is first used; both point at this machine by
 * default.
 */
public final class ServerConfig {
    public static String baseUrl = System.getProperty("rennemex.pay.baseUrl", "http://127.0.0.1:18090/");
    /**
     * Falls back to the resolved baseUrl, so setting only the first property moves both addresses.
     */
    public static String uploadBaseUrl = System.getProperty("rennemex.pay.uploadBaseUrl", baseUrl);
}

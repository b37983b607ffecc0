package com.rennemex.jfpalpay_v2_ui.util;

import android.util.Log;

import java.util.Locale;

/**
 * 日志工具类
 *
 */
public class DebugLog {

    private static String tag = "PAYSDK-DEBUG"; // TAG
    /**
     * Only error() checks this flag; debug() and info() never print whatever its value.
     */
    public static boolean enabled = false;

    /**
     * Debug级别日志（不输出）
     *
     * @param format 消息字符串
     * @param args 参数列表
     */
    public static void debug(String format, Object... args) {
    }

    /**
     * Information级别日志（不输出）
     *
     * @param format 消息字符串
     * @param args 参数列表
     */
    public static void info(String format, Object... args) {
    }

    /**
     * Error级别日志
     *
     * @param format 消息字符串
     * @param args 参数列表
     */
    public static void error(String format, Object... args) {
        if (enabled) {
            String message = formatMessage(format, args);
            Log.e(tag, message);
        }
    }

    /**
     * 格式化日志消息
     *
     * @param format 消息字符串
     * @param args 参数列表
     * @return 格式化后的日志消息
     */
    private static String formatMessage(String format, Object... args) {
        // With no args the text is used as it is, so % signs in it are not treated as format
        // specifiers.
        String msg = (args == null || args.length == 0) ? format : String.format(Locale.US, format,
                args);
        // "%s" passes msg through unchanged.
        return String.format(Locale.US, "%s", msg);
    }
}

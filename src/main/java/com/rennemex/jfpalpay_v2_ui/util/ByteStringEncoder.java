/*
 * Static helper that turns raw bytes into Base64 text with no line breaks, for the upload.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.util.Base64;

public final class ByteStringEncoder {

    /**
     * @return the bytes as Base64 text on one line, as the upload sends them
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

/*
 * Marks an activity's window FLAG_SECURE.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the payment screens out of screenshots and recordings.
 */
public class ScreenSecureHelper {

    public void check(Activity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // The bit test skips addFlags when the window already carries the flag.
        if ((attributes.flags & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}

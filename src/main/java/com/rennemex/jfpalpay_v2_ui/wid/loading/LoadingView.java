/*
 * Builds in code a translucent, full-size overlay with a centered ProgressBar. startLoading and
 * stopLoading only toggle the spinner; they leave the overlay's own visibility alone.
 */
package com.rennemex.jfpalpay_v2_ui.wid.loading;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A full-window overlay with a spinner; it takes the touches while it shows.
 */
public class LoadingView extends FrameLayout {
    private final ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Black at alpha 0x66 dims the screen beneath while keeping it visible.
        setBackgroundColor(0x66000000);
        // Being clickable makes the overlay consume touches, so the views beneath receive none
        // while it is attached.
        setClickable(true);
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        progressBar.setVisibility(View.GONE);
    }
}

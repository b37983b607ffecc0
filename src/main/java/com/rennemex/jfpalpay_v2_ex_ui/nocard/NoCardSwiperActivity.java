package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

/**
 * Pays a no-card order by card instead, through the swiper.
 */
public class NoCardSwiperActivity extends VoiceBaseActivity {
}

/*
 * Stand-in for the card swiper, a device that can't be had here. The SDK finds the swiper that
 * is plugged in and reads the card swiped on it; its caller (a test or the example) plugs it in
 * and sets the card that is swiped: its track-2 data ("number=YYMM...") and the PIN typed in.
 */
package com.rennemex.stub;

public final class CardSwiperStub {
    private static CardSwiperStub plugged;

    private String track2;
    private String pin;

    /**
     * @param swiper the swiper now plugged in; null unplugs it
     */
    public static void plugIn(CardSwiperStub swiper) {
        plugged = swiper;
    }

    public static CardSwiperStub find() {
        return plugged;
    }

    public synchronized void swipe(String track2, String pin) {
        this.track2 = track2;
        this.pin = pin;
    }

    /**
     * @return the swiped card's track-2 data and PIN, once; null when no card was swiped
     */
    public synchronized String[] read() {
        String[] card = track2 == null ? null : new String[]{track2, pin};
        track2 = null;
        pin = null;
        return card;
    }
}

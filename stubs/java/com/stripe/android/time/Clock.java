// Stand-in for com.stripe.android.time.Clock (Stripe Android SDK 4.x), written from this app's
// call: Clock.getCalendarInstance(), the current time as a Calendar.
package com.stripe.android.time;

import java.util.Calendar;

public final class Clock {

    private Clock() {
    }

    public static Calendar getCalendarInstance() {
        return Calendar.getInstance();
    }
}

/*
 * Subclasses put their action in doOnEditorAction. onEditorAction is final, so the time check
 * cannot be bypassed. The cached answer makes the repeat consume or pass on the event just as the
 * first call did.
 */
package com.lantara.creditcardinput.util;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Passes an editor action on to {@link #doOnEditorAction} at most once per debounce interval. A
 * keyboard may report one press of its action key twice (the action and the Enter key event);
 * the repeat gets the first call's answer without running it again.
 */
public abstract class DebouncedOnEditorActionListener implements TextView.OnEditorActionListener {

    private static final long DEBOUNCE_INTERVAL_MILLIS = 500;

    /**
     * Starts one interval in the past, so the very first action is passed on, even at elapsed time
     * 0.
     */
    private long lastActionTime = -DEBOUNCE_INTERVAL_MILLIS;
    private boolean lastResult;

    public abstract boolean doOnEditorAction(TextView view, int actionId, KeyEvent event);

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        final long now = SystemClock.elapsedRealtime();
        // With actions at 1000 and 1300 ms, the second returns the first result, and one at 1500
        // ms runs again. Timing uses elapsedRealtime, so changes to the wall clock have no effect.
        if (now - lastActionTime < DEBOUNCE_INTERVAL_MILLIS) {
            return lastResult;
        }
        lastActionTime = now;
        lastResult = doOnEditorAction(view, actionId, event);
        return lastResult;
    }
}

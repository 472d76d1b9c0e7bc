/*
 * Switches pages with animations chosen per call and saves the shown page index in a Bundle next
 * to the superclass state. animateTo sets both animations before every switch, so animations from
 * an earlier switch never carry into a later one. Restoring clears both animations first, so the
 * saved page appears at once.
 */
package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewAnimator;

/**
 * A ViewAnimator that keeps the displayed child across a configuration change, and moves to a
 * given child with the animations passed for that move.
 */
public class PersistentViewAnimator extends ViewAnimator {

    /**
     * Bundle keys, shared by the save and restore methods.
     */
    private static final String STATE_SUPER = "superState";
    private static final String STATE_DISPLAYED_CHILD = "displayedChild";

    public PersistentViewAnimator(Context context) {
        super(context);
    }

    public PersistentViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows child with the given in and out animations and moves the focus into it, since the
     * page going out is hidden. Nothing happens when child is already shown or is not a child of
     * this view.
     */
    public void animateTo(View child, Animation in, Animation out) {
        final int index = indexOfChild(child);
        if (index < 0 || index == getDisplayedChild()) {
            return;
        }
        setInAnimation(in);
        setOutAnimation(out);
        // setDisplayedChild plays the animations set just above, which is why they must be set
        // first.
        setDisplayedChild(index);
        child.requestFocus();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putInt(STATE_DISPLAYED_CHILD, getDisplayedChild());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle goes to the superclass unchanged and leaves the page as it
        // is.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        // The restored page is shown at once, without animation.
        setInAnimation(null);
        setOutAnimation(null);
        // The current child is the default, so a bundle without the key keeps the page that is
        // already shown.
        setDisplayedChild(bundle.getInt(STATE_DISPLAYED_CHILD, getDisplayedChild()));
    }
}

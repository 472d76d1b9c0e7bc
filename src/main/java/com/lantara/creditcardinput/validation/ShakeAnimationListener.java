/*
 * Set on a ShakeAnimation started on the same field. The text turns red when the shake begins, and
 * its colour comes back either when the shake ends or when the caller restores it, depending on
 * restoreOnEnd.
 */
package com.lantara.creditcardinput.validation;

import android.content.res.ColorStateList;
import android.view.animation.Animation;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.lantara.creditcardinput.R;

/**
 * Shows the field's text in the error colour while it shakes. The original colour comes back at
 * the end of the shake when restoreOnEnd is set, otherwise only through
 * {@link #restoreOriginalTextColor()}.
 */
public class ShakeAnimationListener implements Animation.AnimationListener {

    private final EditText view;
    private final boolean restoreOnEnd;
    private final ColorStateList originalTextColors;

    public ShakeAnimationListener(EditText view, boolean restoreOnEnd) {
        this.view = view;
        this.restoreOnEnd = restoreOnEnd;
        // Captured once, at construction, so the listener must be built while the field still
        // shows its normal colour; otherwise red would be saved as the original.
        this.originalTextColors = view.getTextColors();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // A single colour replaces the whole ColorStateList, so disabled and focused states also
        // show red until the colour is restored.
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.red_500));
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (restoreOnEnd) {
            restoreOriginalTextColor();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void restoreOriginalTextColor() {
        view.setTextColor(originalTextColors);
    }
}

/*
 * An Animation that only moves the view sideways. The framework calls initialize with the view's
 * size before any frame, and applyTransformation then sets the offset for each frame.
 */
package com.lantara.creditcardinput.validation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A short sideways shake that marks a field's content as invalid.
 */
public class ShakeAnimation extends Animation {

    private static final long DURATION_MILLIS = 400;
    private static final int SHAKES = 3;
    /** The largest offset, as a share of the view's width. */
    private static final float AMPLITUDE = 0.03f;

    private float amplitude;

    public ShakeAnimation() {
        setDuration(DURATION_MILLIS);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // A 400 px wide field shakes by at most 12 px, so the shake scales with the field's own
        // width.
        amplitude = width * AMPLITUDE;
    }

    /**
     * Three sine periods fit in the 400 ms. At a twelfth of the way the offset is 11/12 of the
     * amplitude, and at the end both sin(6π) and the damping factor reach 0.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A sine wave that dies out, so the view ends where it started.
        final float offset = (float) (Math.sin(interpolatedTime * SHAKES * 2 * Math.PI)
                * amplitude * (1 - interpolatedTime));
        t.getMatrix().setTranslate(offset, 0);
    }
}

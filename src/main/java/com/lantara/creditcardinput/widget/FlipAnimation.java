/*
 * Animation that flips an ImageView about its vertical axis over 500 ms and keeps the final frame.
 * It swaps in the target drawable at the halfway point, when the view is edge-on. initialize must
 * run before applyTransformation, because it creates the camera and records the view center used
 * as the pivot.
 */
package com.lantara.creditcardinput.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

class FlipAnimation extends Animation {
    private final ImageView mImageView;
    private final boolean mIsRotationReversed;

    private Camera camera;
    private float centerX;
    private float centerY;
    @DrawableRes
    private int imageResource;
    /**
     * Makes setImageResource run once per flip rather than on every frame past the halfway point.
     */
    private boolean imageSwapped;

    public FlipAnimation(ImageView mImageView, @DrawableRes int fromImageResource, boolean mIsRotationReversed) {
        this.mImageView = mImageView;
        setToImageResource(fromImageResource);
        this.mIsRotationReversed = mIsRotationReversed;
        setFillAfter(true);
        setDuration(500);
    }

    private void setToImageResource(int imageResource) {
        this.imageResource = imageResource;
        imageSwapped = false;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {

        // Example: interpolatedTime 0.75 gives 135 degrees. Past 0.5 this is shifted by 180 to
        // -45, or to +45 when reversed, so the second half shows the new image face-on instead of
        // mirrored.
        float degrees = (float) (180d * interpolatedTime);
        if(mIsRotationReversed) {
            degrees = -degrees;
        }
        if(interpolatedTime >= 0.50f) {
            if(mIsRotationReversed) {
                degrees += 180f;
            } else {
                degrees -= 180f;
            }

            if (!imageSwapped) {
                mImageView.setImageResource(imageResource);
                imageSwapped = true;
            }

        }

        // The Z offset follows sin(pi*t): 0 at both ends and 150 at t=0.5, so the view recedes
        // mid-flip.
        final float depth = 150;
        final double radians = Math.PI * interpolatedTime;
        final float translateZ = (float) (depth * Math.sin(radians));

        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.translate(0.f, 0.f, translateZ);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moves the pivot to the view center; without these two calls the rotation would turn
        // about the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.camera = new Camera();
        // Integer division: a width of 101 gives a center of 50.
        this.centerX = width / 2;
        this.centerY = height / 2;
    }

}

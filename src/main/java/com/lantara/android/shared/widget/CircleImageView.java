/*
 * Clips the normal image drawing to a circle. onSizeChanged rebuilds the circle path for each new
 * size, and onDraw applies it around the superclass drawing.
 */
package com.lantara.android.shared.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its image cut to the largest circle centred in the view, for profile
 * photos.
 */
public class CircleImageView extends AppCompatImageView {

    private final Path mCirclePath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first, or each resize would add another circle to the path.
        mCirclePath.reset();
        // The radius is half the shorter side: a 200x100 view gives centre (100,50) and radius 50.
        mCirclePath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(mCirclePath);
        super.onDraw(canvas);
        // Restores the canvas so the clip does not reach drawing done after onDraw.
        canvas.restore();
    }
}

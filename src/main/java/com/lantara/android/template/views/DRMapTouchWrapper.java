package com.lantara.android.template.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

/**
 * Adds touch functionality to the main map. Specifically for zooming in and out.
 */
public class DRMapTouchWrapper extends FrameLayout {

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    private GoogleMap mMap;

    private boolean mCanPanBool = false,
            mIsMovingBool = false;

    public DRMapTouchWrapper(Context context) {
        super(context);
        init();
    }

    public DRMapTouchWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DRMapTouchWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public void setMap(GoogleMap map) {
        mMap = map;
    }

    private void updateCameraZoom(float zoomLevel, boolean animated) {
        // Zoom requests made before setMap are dropped.
        if (mMap == null) {
            return;
        }

        CameraUpdate update = CameraUpdateFactory.zoomTo(zoomLevel);
        if (animated) {
            mMap.animateCamera(update);
        } else {
            mMap.moveCamera(update);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isEnabled() && mMap != null) {
            // Every intercepted event first turns off all map gestures. They come back below only
            // for a one-finger touch that may pan, so pinches and double taps reach only this
            // wrapper's detectors.
            mMap.getUiSettings().setAllGesturesEnabled(false);

            // Both detectors are fed before the check below so that isInProgress already reflects
            // this event.
            mGestureDetector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);

            if (!mScaleGestureDetector.isInProgress() && event.getPointerCount() == 1) {
                // A fresh first finger re-enables panning. onScaleBegin clears it, so after a
                // pinch the map stays fixed until the next ACTION_DOWN.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Therefore the user has pressed us and allow panning.
                    mCanPanBool = true;
                    mIsMovingBool = false;
                }

                if (mCanPanBool) {
                    // We can assume this is a panning event. We then want to re-enable the proper/default behavior
                    mMap.getUiSettings().setAllGesturesEnabled(true);

                    // However, we still don't want them to be able to zoom, we want to do it manually
                    mMap.getUiSettings().setZoomGesturesEnabled(false);
                }
            }
        }

        // The wrapper never takes the touch stream for itself. It steers the child map only
        // through its UiSettings.
        return super.onInterceptTouchEvent(event);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // We will need to acquired the current zoom level, if we don't have map... nothing is to be done here.
            if (mMap == null) {
                return false;
            }

            // +1 on the current zoom
            float zoom = mMap.getCameraPosition().zoom;
            // A double tap zooms in one level, animated.
            updateCameraZoom(zoom + 1.0f, true);

            return true;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // We will need to acquired the current zoom level, if we don't have map... nothing is to be done here.
            if (mMap == null) {
                return false;
            }

            // View Zoom
            final double adjustment = Math.log(detector.getScaleFactor()) * 2.0;
            final float zoom = (float) (mMap.getCameraPosition().zoom + adjustment);
            // This is a non-animated move, so the camera already holds this zoom when the next
            // onScale reads it.
            updateCameraZoom(zoom, false);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mCanPanBool = false;

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }

}

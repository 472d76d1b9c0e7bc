/*
 * A SwipeRefreshLayout that checks multi-touch events itself before handing them on, recording
 * which pointer is active. Down, pointer-down and pointer-up events that the superclass would
 * intercept are swallowed here with a return of false. A cancel whose pointer can't be found in
 * the event is consumed.
 */
package com.lantara.android.shared.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class LantaraSwipeRefreshLayout extends SwipeRefreshLayout
{
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    public LantaraSwipeRefreshLayout(Context context)
    {
        super(context);
    }

    public LantaraSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // On cancel, the pointer at the action index must still be present in the event. If it is,
        // the superclass intercept check runs and the event continues to super.onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            final int pointerIndex = MotionEventCompat.getActionIndex(event);

            mActivePointerId = MotionEventCompat.getPointerId(event, pointerIndex);

            int pointerCount = MotionEventCompat.getPointerCount(event);

            int pendingIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
            if(pendingIndex > -1 && pendingIndex < pointerCount)
                super.onInterceptTouchEvent(event);
            else
                return true;
        }
        else if ((event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) && super.onInterceptTouchEvent(event))
        {
            mActivePointerId = MotionEventCompat.getPointerId(event, MotionEventCompat.getActionIndex(event));
            return false;
        }

        else if ((event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) && super.onInterceptTouchEvent(event))
        {
            onSecondaryPointerUp(event);
            return false;
        }

        else if ((event.getAction() == MotionEvent.ACTION_DOWN) && super.onInterceptTouchEvent(event))
        {
            mActivePointerId = MotionEventCompat.getPointerId(event, 0);
            return false;
        }




        // Reached when no branch above returned, including a cancel whose pointer was found and
        // any event the intercept checks did not claim.
        return super.onTouchEvent(event);
    }

    private void onSecondaryPointerUp(MotionEvent ev)
    {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if (pointerId == mActivePointerId)
        {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            // With two pointers, lifting the one at index 0 makes the pointer at index 1 active,
            // and lifting any other makes index 0 active.
            mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }
}

/*
 * A BottomSheetBehavior that is created from the layout and forced to be hideable. Its from helper
 * returns the behavior typed as this class.
 */
package com.lantara.android.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The booking screen's bottom sheet, named by its layout_behavior. It is always hideable, since the
 * screen hides it (STATE_HIDDEN) at start and whenever the form is reset; otherwise it is expanded
 * or collapsed to the peek height.
 */
public class CustomBottomSheetBehavior extends BottomSheetBehavior<View> {

    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called after super, which reads the layout's behavior_hideable attribute, so true wins
        // whatever the layout sets.
        setHideable(true);
    }

    /**
     * The view must be a direct child of a CoordinatorLayout whose layout_behavior is this class;
     * otherwise IllegalArgumentException or ClassCastException is thrown.
     */
    public static CustomBottomSheetBehavior from(View view) {
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(view);
        // The cast succeeds only when the layout names this class as the view's behavior.
        return (CustomBottomSheetBehavior) behavior;
    }
}

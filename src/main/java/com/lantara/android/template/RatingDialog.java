/*
 * Collects a star rating and an optional message for a ride and hands both to a Callback. The
 * callback is the target fragment, taken in onAttach and replaced by a no-op in onDetach.
 * onCreateDialog inflates the form, listens to the rating bar, and rewires the Submit button so it
 * can refuse to close. The rating listener sets isRated and the doubled rating that the submit
 * path checks and sends.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RatingDialog extends DialogFragment implements RatingBar.OnRatingBarChangeListener {
    /**
     * The rating times two, rounded, so half stars become whole numbers: 3.5 stars gives 7.
     */
    private int iRating;
    private String mRideId;
    /**
     * Starts as, and returns to, a no-op, so submitting while detached calls nothing outside the
     * dialog.
     */
    private Callback mCallback = sDummyCallback;
    /**
     * Set by the first rating change and never reset, so a later change back to zero still counts
     * as rated.
     */
    private boolean isRated = false;
    private EditText messageBox;

    /**
     * messageBox is assigned in onCreateDialog, so this must run only after the dialog view has
     * been built.
     */
    private void doSubmitRating() {
        String message = messageBox.getText().toString();
        mCallback.onSubmit(iRating, message);
    }

    private static Callback sDummyCallback = new Callback() {
        public void onSubmit(int rating, String message) {}
    };

    /**
     * The ride id goes into the arguments under the same key that onCreate reads.
     */
    public static RatingDialog newInstance(String rideId) {
        RatingDialog dialog = new RatingDialog();
        Bundle args = new Bundle();

        args.putString("com.lantara.android.extra.RIDE_ID", rideId);
        dialog.setArguments(args);

        return dialog;
    }

    // Target fragment must implement callbacks
    public interface Callback {
        public abstract void onSubmit(int rating, String message);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The target fragment is cast to Callback; a target that does not implement it throws,
            // and that is rethrown with a message.
            mCallback = (Callback) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        mRideId = arguments.getString("com.lantara.android.extra.RIDE_ID");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent since the AlertDialog hosts the view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rate_driver, null);

        messageBox = view.findViewById(R.id.et_rate_driver_message_value);

        RatingBar ratingBar = view.findViewById(R.id.rb_rate_driver_rating_value);
        ratingBar.setOnRatingBarChangeListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rate_your_driver));
        builder.setCancelable(true);

        final DialogInterface.OnClickListener submitListener = new 
            DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Submits, and closes, only after the rating bar has reported a change. Otherwise
                // a separate notice dialog asks for a rating, over this one.
                if (isRated) {
                    doSubmitRating();
                    dialog.dismiss();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(com.lantara.android.shared.R.string.invalid_rating_title));
                    builder.setMessage(getString(com.lantara.android.shared.R.string.invalid_rating_text));
                    builder.setPositiveButton(com.lantara.android.shared.R.string.ok, null);
                    builder.show();
                }
            }
        };
        builder.setPositiveButton(getString(com.lantara.android.shared.R.string.submit), submitListener);

        builder.setNegativeButton(getString(com.lantara.android.shared.R.string.cancel), new 
            DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel closes the dialog without calling the callback.
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        // The view is set with zero spacing on every side.
        dialog.setView(view, 0, 0, 0, 0);
        // The shown button calls the listener itself, so that Submit without a rating does not
        // close the dialog as a dialog button would.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface shown) {
                // Buttons can be looked up only once the dialog is shown, which is why this
                // replacement is installed in onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        submitListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the target fragment so the dialog keeps no reference to it after detaching.
        mCallback = sDummyCallback;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        isRated = true;
        // Math.round on the doubled float gives an int, for example 4.5 gives 9 and 0 gives 0.
        iRating = Math.round(rating * 2);
    }
}

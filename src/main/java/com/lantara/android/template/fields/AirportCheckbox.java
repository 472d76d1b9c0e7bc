/*
 * Builds the airport field's view and keeps references to its checkbox and two text inputs, which
 * every other method reads. buildView must therefore run before setChecked, getStringsForField,
 * isValid or isCompleted. Checking the box shows the flight inputs and clears its error, and each
 * input clears its own error on edit. isCompleted checks the box and then each text on its own,
 * marking every missing part when asked. isValid demands completion only when the field is
 * required.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * An "airport pickup" checkbox that, while checked, asks for the airline and the flight number.
 * The field's values, when given, pre-fill them as [airline, flight number] and tick the box.
 * It counts as completed only while checked with both texts filled in.
 */
public class AirportCheckbox extends BaseField implements IField {

    private CheckBox mCheckBoxView;
    private LinearLayout mFlightContainer;
    private TextInputLayout mAirlineLabel;
    private TextInputEditText mAirlineView;
    private TextInputLayout mFlightNumberLabel;
    private TextInputEditText mFlightNumberView;

    /**
     * Kept from buildView so error strings can be loaded later.
     */
    private Context mContext;

    public AirportCheckbox(InputField field){
        super(field);
    }

    @Override
    public View buildView(Context context) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; the caller adds the returned view to its own layout.
        final View airport = inflater.inflate(R.layout.template_airportcheckbox, null, false);

        mCheckBoxView = airport.findViewById(R.id.cb_airportcheckbox_value);
        mFlightContainer = airport.findViewById(R.id.airportcheckbox_linearlayout_flight);
        mAirlineLabel = airport.findViewById(R.id.airportcheckbox_til_airline);
        mAirlineView = airport.findViewById(R.id.airportcheckbox_tiet_airline);
        mFlightNumberLabel = airport.findViewById(R.id.airportcheckbox_til_flightnumber);
        mFlightNumberView = airport.findViewById(R.id.airportcheckbox_tiet_flightnumber);

        mCheckBoxView.setText(inputField.getTitle());
        mCheckBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flight inputs show only while the box is checked.
                mCheckBoxView.setError(null);
                mFlightContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        mAirlineView.addTextChangedListener(new ErrorClearingWatcher(mAirlineLabel));
        mFlightNumberView.addTextChangedListener(new ErrorClearingWatcher(mFlightNumberLabel));

        // A saved airline pre-fills both inputs and ticks the box, e.g. a return leg edited again.
        if(inputField.getValues() != null && inputField.getValues().size() > 1
                && !TextUtils.isEmpty(inputField.getValues().get(0))) {
            // Pre-filling needs at least two values and a non-empty airline; the flight number may
            // be empty, e.g. ["XY", ""] ticks the box and leaves the flight input empty.
            mAirlineView.setText(inputField.getValues().get(0));
            mFlightNumberView.setText(inputField.getValues().get(1));
            // Ticking fires the listener above, which shows the flight inputs.
            mCheckBoxView.setChecked(true);
        }

        return airport;
    }

    public void setChecked(boolean checked) {
        // Fires the same listener as a tap, so the flight inputs show or hide to match.
        mCheckBoxView.setChecked(checked);
    }

    /**
     * [0] the airline, [1] the flight number, as typed; both null while the box is unchecked.
     */
    public String[] getStringsForField() {
        if(!mCheckBoxView.isChecked()) {
            // An unchecked box sends nulls rather than any text left in the hidden inputs.
            return new String[] {null, null};
        }
        // A checked box returns the texts as typed, possibly empty and untrimmed.
        return new String[] {mAirlineView.getText().toString(), mFlightNumberView.getText().toString()};
    }

    @Override
    public boolean isValid() {
        // Short-circuits: an optional field is valid without calling isCompleted, so it shows no
        // error. A required field shows its errors through isCompleted(true).
        return ((!inputField.isRequired()) || (isCompleted(true)));
    }

    @Override
    public boolean isCompleted(boolean showError) {
        // An unchecked box stops here, so the hidden flight inputs are never marked.
        if(!mCheckBoxView.isChecked()) {
            if (showError && inputField.isRequired()) {
                // Only a required field marks the box; an optional unchecked one just reports
                // false.
                mCheckBoxView.setError(mContext.getString(R.string.error_field_required));
            }
            return false;
        }

        // Both inputs are checked without stopping at the first, so every empty one gets its error
        // in one pass.
        boolean isCompleted = true;
        if(TextUtils.isEmpty(mAirlineView.getText().toString())) {
            if (showError) {
                mAirlineLabel.setError(mContext.getString(R.string.error_field_required));
            }
            isCompleted = false;
        }
        if(TextUtils.isEmpty(mFlightNumberView.getText().toString())) {
            if (showError) {
                mFlightNumberLabel.setError(mContext.getString(R.string.error_field_required));
            }
            isCompleted = false;
        }
        return isCompleted;
    }

    /**
     * Any edit clears the "required" error shown on its input.
     */
    private static class ErrorClearingWatcher implements TextWatcher {
        private final TextInputLayout mLabel;

        ErrorClearingWatcher(TextInputLayout label) {
            mLabel = label;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // This also runs when buildView pre-fills the text; no error is set at that point, so
            // nothing visible changes.
            mLabel.setError(null);
        }
    }
}

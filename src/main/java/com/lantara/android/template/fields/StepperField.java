/*
 * Shows an integer with minus and plus buttons that change it by one between the field's min and
 * max values. The count lives in mStepperValue and is copied into the value text after each
 * change, and getValue parses it back from there. When a step reaches a limit, the button pointing
 * toward that limit is made unclickable and a flag records this. The next step in the other
 * direction uses the flag to re-enable the button.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class StepperField extends BaseField implements IField, View.OnClickListener {

    private TextView mMinusView;
    private TextView mValueView;
    private TextView mPlusView;

    private boolean lowLimit = false;
    private boolean highLimit = false;

    /**
     * Starting value when the model has no default and its min is not above zero.
     */
    private int mStepperValue = 1;

    public StepperField(InputField field){
        super(field);
    }

    private void decrement() {
        // Example with min 1 and max 3: from 2, a minus click shows 1, disables minus and sets
        // lowLimit; a plus click then shows 2 and re-enables minus.
        if(mStepperValue > inputField.getMinValue()) {
            mValueView.setText(String.valueOf(--mStepperValue));

            if(mStepperValue == inputField.getMinValue()) {
                mMinusView.setClickable(false);

                lowLimit = true;
            }
            if(highLimit) {
                mPlusView.setClickable(true);

                highLimit = false;
            }
        }
    }

    private void increment() {
        // A max value of 0 means there is no upper limit
        if(mStepperValue < inputField.getMaxValue() || inputField.getMaxValue() == 0) {
            mValueView.setText(String.valueOf(++mStepperValue));

            if(mStepperValue == inputField.getMaxValue()) {
                mPlusView.setClickable(false);

                highLimit = true;
            }
            if(lowLimit) {
                mMinusView.setClickable(true);

                lowLimit = false;
            }
        }
    }

    @Override
    public View buildView(Context context) {
        // A non-numeric default makes Integer.valueOf throw a NumberFormatException here.
        if(inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            mStepperValue = Integer.valueOf(inputField.getDefaultValue());
        }
        else if(inputField.getMinValue() > 0){
            mStepperValue = inputField.getMinValue();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        final View stepper = inflater.inflate(R.layout.template_stepperfield, null, false);

        TextView titleView = stepper.findViewById(R.id.tv_stepperfield_title);

        mMinusView = stepper.findViewById(R.id.tv_stepperfield_minus);
        // Neither button starts unclickable, even when the value begins at a limit; the range
        // checks in decrement and increment still keep the value inside the range.
        mMinusView.setOnClickListener(this);

        mValueView = stepper.findViewById(R.id.tv_stepperfield_value);
        mValueView.setText(String.valueOf(mStepperValue));

        mPlusView = stepper.findViewById(R.id.tv_stepperfield_plus);
        mPlusView.setOnClickListener(this);

        titleView.setText(inputField.getTitle());

        return stepper;
    }

    /**
     * isValid is always true, so this always returns the displayed number.
     */
    public Integer getIntegerForField() {
        if(isValid()){
            return getValue();
        }
        else {
            return null;
        }
    }

    public Integer getValue() {
        return Integer.valueOf(mValueView.getText().toString());
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isCompleted(boolean showError) {
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.tv_stepperfield_minus) {
            decrement();
        }
        else if(id == R.id.tv_stepperfield_plus) {
            increment();
        }
    }
}

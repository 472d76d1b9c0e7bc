/*
 * One FieldFactory is set up once with the coupon listener and then asked for a field for each
 * InputField. The input type code alone picks the class: it is compared against each InputType's
 * value in turn, and the first match is built.
 */
package com.lantara.android.template.fields;

import android.view.View;

import com.lantara.android.sdk.model.InputField;

/**
 * Builds the field class for an InputField's input type. Types with no field class (MultiSelect,
 * Unknown or any other code) give null, and callers leave those fields out.
 */
public class FieldFactory {

    /**
     * Handed to every CouponField built after it is set.
     */
    private View.OnClickListener mCouponListener;

    public void setCouponListener(View.OnClickListener couponListener) {
        mCouponListener = couponListener;
    }

    public IField getField(InputField field) {
        int inputType = field.getInputType();

        if(inputType == InputField.InputType.Text.getValue()) {
            return new TextField(field);
        }
        else if(inputType == InputField.InputType.Stepper.getValue()
                || inputType == InputField.InputType.Passengers.getValue()) {
            // The Stepper and Passengers codes share one field class.
            return new StepperField(field);
        }
        else if(inputType == InputField.InputType.Checkbox.getValue()) {
            return new CheckboxField(field);
        }
        else if(inputType == InputField.InputType.Picker.getValue()) {
            return new PickerField(field);
        }
        else if(inputType == InputField.InputType.AirportCheckbox.getValue()) {
            return new AirportCheckbox(field);
        }
        else if(inputType == InputField.InputType.CouponCode.getValue()) {
            // mCouponListener is still null here if setCouponListener was never called.
            return new CouponField(field, mCouponListener);
        }
        // Null is a normal result here, not an error, so callers must check for it before calling
        // buildView.
        return null;
    }
}

/*
 * Collects a coupon code in a Material text input and passes taps on its apply button to a
 * listener supplied by the caller. The listener is kept from construction and attached only once
 * buildView inflates the layout. For that reason buildView must run before the value or validation
 * methods, which read the views and the stored Context it sets. The value is read as trimmed text,
 * and a required-field error on the label is cleared by the next edit.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class CouponField extends BaseField implements IField {

    private TextInputLayout couponLabel;
    private TextInputEditText etValue;
    private View.OnClickListener onClickListener;

    private Context mContext;

    public CouponField(InputField field, View.OnClickListener onClickListener){
        super(field);

        this.onClickListener = onClickListener;
    }

    @Override
    public View buildView(Context context) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View couponView = inflater.inflate(R.layout.template_couponfield, null, false);

        couponLabel = couponView.findViewById(R.id.couponfield_til_coupon_label);
        etValue = couponView.findViewById(R.id.couponfield_tiet_coupon);
        // Only afterTextChanged acts, and any edit removes an error message set by isCompleted.
        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                couponLabel.setError(null);
            }
        });
        couponLabel.setHint(inputField.getTitle());
        if(inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            etValue.setText(inputField.getDefaultValue());
        }

        Button bApply = couponView.findViewById(R.id.b_coupon);
        bApply.setOnClickListener(onClickListener);

        return couponView;
    }

    /**
     * Returns null when the field is required and the trimmed code is blank, showing the error at
     * the same time. Otherwise it returns the trimmed code, which may be empty for an optional
     * field.
     */
    public String getStringForField() {
        if(isValid()){
            return getValue();
        }
        else {
            return null;
        }
    }

    public String getValue() {
        return etValue.getText().toString().trim();
    }

    @Override
    public boolean isValid() {
        return ((!inputField.isRequired()) || (isCompleted(true)));
    }

    @Override
    public boolean isCompleted(boolean showError) {
        // Unlike isValid, this check does not look at isRequired, so a blank optional coupon still
        // reports not completed here.
        boolean isCompleted = true;

        // Checks the trimmed text that getValue returns, so a code of only spaces is not
        // completed.
        if(TextUtils.isEmpty(getValue())) {
            if (showError) {
                couponLabel.setError(mContext.getString(R.string.error_field_required));
            }
            isCompleted = false;
        }
        return isCompleted;
    }

}

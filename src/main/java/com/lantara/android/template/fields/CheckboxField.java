/*
 * Shows one checkbox built from an InputField, using the field title as its label and adding a
 * description line when one exists, then reports whether it is ticked. buildView must run before
 * any other method, because it stores the view and the Context that the value and validation
 * methods read. Validation puts an error on the checkbox itself, and any later change to the tick
 * clears it.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class CheckboxField extends BaseField implements IField {

    private CheckBox mCheckBoxView;
    private TextView mCheckBoxDescription;
    private Context mContext;

    public CheckboxField(InputField field){
        super(field);
    }

    @Override
    public View buildView(Context context) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View boolCheckbox = inflater.inflate(R.layout.template_checkboxfield, null, false);

        mCheckBoxView = boolCheckbox.findViewById(R.id.cb_checkboxfield_value);
        // Clearing the error on every change makes an error from a failed check disappear as soon
        // as the user toggles the box.
        mCheckBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCheckBoxView.setError(null);
            }
        });
        mCheckBoxView.setText(inputField.getTitle());
        // The description view is filled only when the model has text; otherwise it is left
        // untouched.
        if(inputField.getDescription() != null) {
            mCheckBoxDescription = boolCheckbox.findViewById(R.id.cb_checkboxfield_desc);
            mCheckBoxDescription.setText(inputField.getDescription());
        }

        return boolCheckbox;
    }

    /**
     * Runs isValid, which may show the required-field error as a side effect. A required unticked
     * box gives false, and an optional box gives its checked state.
     */
    public boolean getBooleanForField() {
        if(isValid()){
            return getValue();
        }
        else {
            return false;
        }
    }

    public boolean getValue() {
        return mCheckBoxView.isChecked();
    }

    public void setIsChecked(boolean isChecked) { mCheckBoxView.setChecked(isChecked); }

    @Override
    public boolean isValid() {
        return ((!inputField.isRequired()) || (isCompleted(true)));
    }

    @Override
    public boolean isCompleted(boolean showError) {
        boolean isCompleted = true;

        if(!mCheckBoxView.isChecked() && inputField.isRequired()) {
            if (showError) {
                mCheckBoxView.setError(mContext.getString(R.string.error_field_required));
            }
            isCompleted = false;
        }
        return isCompleted;
    }

}

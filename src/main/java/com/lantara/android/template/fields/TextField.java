/*
 * Collects free text in a Material text input labelled with the field title and prefilled with any
 * non-empty default. buildView must run first, because it stores the views and the Context used by
 * the value and validation methods. Required-field errors are shown on the label and cleared by
 * the next edit.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class TextField extends BaseField implements IField {

    private TextInputLayout textLabel;
    private TextInputEditText mView;

    private Context mContext;

    public TextField(InputField field){
        super(field);
    }

    @Override
    public View buildView(Context context) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View text = inflater.inflate(R.layout.template_textfield, null, false);

        textLabel = text.findViewById(R.id.textfield_textinputlayout_textfield_label);
        mView = text.findViewById(R.id.et_textfield_value);
        // Only afterTextChanged acts, clearing any error from isCompleted as soon as the text
        // changes.
        mView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textLabel.setError(null);
            }
        });
        textLabel.setHint(inputField.getTitle());
        if(inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            mView.setText(inputField.getDefaultValue());
        }

        return text;
    }

    /**
     * Returns null only for a required empty field, showing the error as it does so. Otherwise it
     * returns the raw text, which may be empty.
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
        return mView.getText().toString();
    }

    @Override
    public boolean isValid() {
        return ((!inputField.isRequired()) || (isCompleted(true)));
    }

    @Override
    public boolean isCompleted(boolean showError) {
        boolean isCompleted = true;

        // The text is not trimmed, so a value made only of spaces counts as completed; this check
        // also ignores isRequired, which isValid applies before calling it.
        if(TextUtils.isEmpty(mView.getText().toString())) {
            if (showError) {
                textLabel.setError(mContext.getString(R.string.error_field_required));
            }
            isCompleted = false;
        }
        return isCompleted;
    }

}

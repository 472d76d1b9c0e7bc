/*
 * Gives every field class one place to keep the InputField it was built from; getField returns it
 * and subclasses read it directly.
 */
package com.lantara.android.template.fields;

import com.lantara.android.sdk.model.InputField;

/**
 * Holds the InputField a field was built from.
 */
public abstract class BaseField {

    protected InputField inputField;

    public BaseField(InputField field){
        inputField = field;
    }

    public InputField getField() {
        return inputField;
    }
}

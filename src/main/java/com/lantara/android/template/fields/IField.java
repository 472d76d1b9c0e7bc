/*
 * Implemented by the field classes FieldFactory builds. Callers hold them through this interface,
 * so a new input type needs only a new class and a FieldFactory branch.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.view.View;

import com.lantara.android.sdk.model.InputField;

/**
 * One input of a service level, built from its InputField. buildView must run before the other
 * methods, since it creates the views they read.
 */
public interface IField {

    View buildView(Context context);

    /**
     * False when the field is required and not completed; the error is then shown on the field.
     */
    boolean isValid();

    boolean isCompleted(boolean showError);

    InputField getField();
}

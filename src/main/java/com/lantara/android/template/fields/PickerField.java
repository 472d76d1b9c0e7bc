/*
 * Lets the user choose one of the field's listed values from a dialog and shows the choice in a
 * text view under a Material label. buildView stores the views and the Context and installs a
 * touch handler that opens the dialog. The dialog callback writes the picked text and sets a flag
 * that validation depends on. Completion is judged by that flag rather than by the text, so a
 * default value shown at build time does not on its own make the field completed.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;
import com.google.android.material.textfield.TextInputLayout;

public class PickerField extends BaseField implements IField {

    private TextInputLayout pickerLabel;
    private AutoCompleteTextView mValueView;

    /**
     * Becomes true only through the dialog callback and is never reset, so once a value has been
     * picked the field stays completed.
     */
    private boolean isSet = false;

    private Context mContext;

    public PickerField(InputField field){
        super(field);
    }

    /**
     * The item index matches a position in getValues, because showValuesDialog builds its array
     * from the same list in the same order.
     */
    private DialogInterface.OnClickListener mValuesDialogCallback = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            String value = inputField.getValues().get(item);
            mValueView.setText(value);
            isSet = true;
            pickerLabel.setError(null);
        }
    };

    private void showValuesDialog(Context context) {
        String[] values = new String[inputField.getValues().size()];
        values = inputField.getValues().toArray(values);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Needs a non-null title, since the title is lowercased into the dialog heading.
        builder.setTitle(context.getString(R.string.input_choose_title, inputField.getTitle().toLowerCase()))
                .setItems(values, mValuesDialogCallback)
                .show();
    }

    @Override
    public View buildView(final Context context) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View picker = inflater.inflate(R.layout.template_pickerfield, null, false);

        pickerLabel = picker.findViewById(R.id.pickerfield_til_picker_label);
        mValueView = picker.findViewById(R.id.pickerfield_textview_picker);

        pickerLabel.setHint(inputField.getTitle());
        if(!TextUtils.isEmpty(inputField.getDefaultValue())) {
            mValueView.setText(inputField.getDefaultValue());
        }

        // Returning true consumes every touch event, so the text view's own touch handling does
        // not run. The dialog opens only when the finger lifts.
        mValueView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                    showValuesDialog(context);
                }
                return true;
            }
        });

        return picker;
    }

    public String getStringForField() {
        if(isValid()){
            return getValue();
        }
        else {
            return null;
        }
    }

    @Override
    public InputField getField() {
        return inputField;
    }

    public String getValue() {
        return mValueView.getText().toString();
    }

    @Override
    public boolean isValid() {
        return ((!inputField.isRequired()) || (isCompleted(true)));
    }

    @Override
    public boolean isCompleted(boolean showError) {
        boolean isCompleted = true;

        if(!isSet) {
            if (showError) {
                pickerLabel.setError(mContext.getString(R.string.error_field_required));
            }
            isCompleted = false;
        }
        return isCompleted;
    }
}

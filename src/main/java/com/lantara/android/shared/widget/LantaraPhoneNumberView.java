/*
 * A horizontal row that inflates a layout holding a country button and a phone number field, and
 * returns the entered number as digits only. The country button inside is built with this view's
 * Context, so that Context must implement LantaraCountryButton.Callback.
 */
package com.lantara.android.shared.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lantara.android.shared.R;

public class LantaraPhoneNumberView extends LinearLayout
{
    /**
     *
     * Class Objects
     */
    // -- VIEW FIELDS -- //
    public LantaraCountryButton mCountryButton;
    public EditText mEditText;

    // -- LIFECYCLE -- //
    public LantaraPhoneNumberView(Context context)
    {
        super(context);
        initialize(context, null, 0);
    }

    public LantaraPhoneNumberView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LantaraPhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Both public fields stay null until inflation finishes.
        mCountryButton = findViewById(R.id.dr_phone_number_view_country_button);
        mEditText = findViewById(R.id.dr_phone_number_view_edittext);
    }

    // -- PUBLIC METHODS -- //
    public String getPhone()
    {
        // Strips every non-digit character, so "+1 (555) 010-0199" becomes "15550100199". The
        // country button's dial code is not added.
        return mEditText.getText().toString().replaceAll("[\\D]", "");
    }

    /**
     *
     * Private methods
     */
    private void initialize(Context context, AttributeSet attrs, int defStyle)
    {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.dr_view_phone_number, this);
    }
}

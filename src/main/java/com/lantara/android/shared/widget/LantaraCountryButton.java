/*
 * A horizontal widget that shows a flag and a dial code and, when touched, opens a dialog listing
 * every country read from a bundled JSON index, sorted by name. Construction inflates the layout
 * and binds the hosting Context as the Callback. onFinishInflate then finds the two child views,
 * loads the list and builds the dialog, so setLocale and setDefaultLocale only work after
 * inflation finishes. Each selection, whether made in the dialog or from code, goes through
 * updateUI, which updates both views, tells the Callback and records the ISO code that getISO
 * returns.
 */
package com.lantara.android.shared.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocaleCountry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LantaraCountryButton extends LinearLayout
{
    /**
     *
     * Class Objects
     */

    // -- LIFECYCLE METHOD FIELDS -- //
    private List<LocaleCountry> mCountries;

    // -- STATE FIELDS -- //
    private String mISO;

    // -- VIEW FIELDS -- //
    private ImageView mImageView;
    private TextView mTextView;

    // -- ALERTDIALOG FIELDS -- //
    private AlertDialog mAlertDialog;

    // -- LISTENERS -- //
    private Callback mCallback;
    /**
     * Returns true to consume every event of the gesture. The dialog is shown on the first event,
     * and later events find it already showing.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            requestFocus();

            if(mAlertDialog != null && !mAlertDialog.isShowing())
            {
                mAlertDialog.show();
            }

            return true;
        }
    };
    private DialogInterface.OnClickListener mOnAlertDialogClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // which is the clicked row's position; it lines up with this list because the adapter
            // is built on the same sorted list.
            LocaleCountry country = mCountries.get(which);
            updateUI(country.getDialCode(), country.getCode());
        }
    };

    // -- LIFECYCLE -- //
    public LantaraCountryButton(Context context)
    {
        super(context);
        initialize(context, null, 0);
    }

    public LantaraCountryButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LantaraCountryButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        mTextView = findViewById(R.id.dr_textview_country_button);
        mImageView = findViewById(R.id.dr_imageview_country_button);
        setOnTouchListener(mOnTouchListener);


        // The list comes back sorted by name, or null when the index is empty. Dialog row
        // positions index straight into it, and without it no dialog is built, so a touch only
        // takes focus.
        mCountries = getCountries();
        if (mCountries != null && mCountries.size() > 0)
            buildAlertDialog();
    }

    // -- LATE SETUP -- //
    public void setDefaultLocale()
    {
        // Fixed fallback, also used by setLocale when no code matches.
        updateUI("+1", "US");
    }

    public void setLocale(String iso)
    {
        // Compares country codes with an exact, case-sensitive match. An empty or null iso, a list
        // that failed to load, or no matching code all fall back to +1 / US.
        if (mCountries != null && !TextUtils.isEmpty(iso))
        {
            for (LocaleCountry country : mCountries)
            {
                if (country.getCode().contentEquals(iso))
                {
                    updateUI(country.getDialCode(), iso);
                    return;
                }
            }
        }

        updateUI("+1", "US");
    }

    // -- PUBLIC METHODS -- //
    public String getISO()
    {
        return mISO;
    }

    /**
     *
     * Private methods
     */
    private void initialize(Context context, AttributeSet attrs, int defStyle)
    {
        // The Context passed in must implement Callback; otherwise construction fails with a
        // ClassCastException naming that Context.
        try { mCallback = (Callback) context; }
        catch (ClassCastException cce)
        {
            throw new ClassCastException(context.toString() + " must implement Country Button Callback");
        }

        setOrientation(HORIZONTAL);
        setClickable(true);
        // Inflates into this view itself, so the child ids looked up in onFinishInflate belong to
        // this layout.
        inflate(getContext(), R.layout.dr_country_button, this);
    }

    private List<LocaleCountry> getCountries()
    {
        InputStream inputStream = getResources().openRawResource(R.raw.dr_locale_index);

        if (inputStream != null)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            Gson gson = new Gson();
            Type type = new TypeToken<Collection<LocaleCountry>>(){}.getType();
            List<LocaleCountry> countries = null;
            try (BufferedReader in = reader) {
                countries = gson.fromJson(in, type);
            } catch (IOException e) {
                // only closing throws it, once the countries are read
            }

            if (countries != null && countries.size() > 0)
            {
                // Sorting here fixes the order that both the dialog rows and the click handler's
                // index rely on.
                Collections.sort(countries, new Comparator<LocaleCountry>()
                {
                    @Override
                    public int compare(LocaleCountry left, LocaleCountry right)
                    {
                        return left.getName().compareTo(right.getName());
                    }
                });

                return countries;
            }
        }

        return null;
    }

    private void updateUI(String dialCode, String iso)
    {
        mTextView.setText(dialCode);
        // The flag is found by name: iso "US" looks up the drawable country_us, so every code
        // shown needs a drawable under that name.
        mImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                getResources().getIdentifier("country_" + iso.toLowerCase(),
                        "drawable", getContext().getPackageName())));
        // The callback runs before mISO is updated, so getISO called from inside onCountrySelected
        // still returns the previous code.
        mCallback.onCountrySelected(iso);
        mISO = iso;
    }

    // - AlertDialog methods - //
    private void buildAlertDialog()
    {
        mAlertDialog = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.select_country_title))
                .setAdapter(new LantaraCountryButtonAdapter(getContext(), mCountries), mOnAlertDialogClickListener)
                .create();
    }

    /**
     *
     * Interfaces
     */
    public interface Callback
    {
        public void onCountrySelected(String iso);

        public void onPhoneNumberRetrieved(String phoneNumber);
    }
}

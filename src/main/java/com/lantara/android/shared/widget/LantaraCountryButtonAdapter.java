/*
 * Adapter for the country picker dialog that renders each country as a row with its flag, name and
 * dial code. It keeps a ViewHolder in each row's tag so recycled rows skip the id lookups.
 */
package com.lantara.android.shared.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocaleCountry;

import java.util.List;

/**
 * Picker rows showing flag, name and dial code. Row positions must stay aligned with the list
 * LantaraCountryButton indexes on click.
 */
public class LantaraCountryButtonAdapter extends ArrayAdapter<LocaleCountry>
{
    private Context mContext;
    private List<LocaleCountry> mCountries;

    public LantaraCountryButtonAdapter(Context context, List<LocaleCountry> countries)
    {
        super(context, R.layout.dr_listitem_country, countries);

        mContext = context;
        mCountries = countries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder viewHolder;
        LocaleCountry country = mCountries.get(position);

        // A fresh row inflates the layout and caches its three child views in a holder; a recycled
        // row reuses the holder from its tag.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.dr_listitem_country, parent, false);

            viewHolder.mFlagView = view.findViewById(R.id.dr_listitem_country_imageview);
            viewHolder.mNameView = view.findViewById(R.id.dr_listitem_country_name_textview);
            viewHolder.mIsoView = view.findViewById(R.id.dr_listitem_country_code_textview);

            view.setTag(viewHolder);
        }

        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // The flag drawable is resolved by name from the lowercased country code, the same rule
        // LantaraCountryButton uses, and the third text view receives the dial code.
        viewHolder.mFlagView.setImageDrawable(ContextCompat.getDrawable(getContext(), mContext.getResources().getIdentifier("country_" + country.getCode().toLowerCase(), "drawable", getContext().getPackageName())));
        viewHolder.mNameView.setText(country.getName());
        viewHolder.mIsoView.setText(country.getDialCode());

        return view;
    }

    @Override
    public int getCount()
    {
        // Counts the list given to the constructor, which is the same list passed to the
        // superclass.
        return mCountries.size();
    }

    /**
     * Plain holder of a row's child views, filled once per inflated row.
     */
    public static class ViewHolder
    {
        private ImageView mFlagView;

        private TextView mNameView;

        private TextView mIsoView;
    }
}

/*
 * Supplies the autocomplete dropdown rows from its own mResultList rather than ArrayAdapter's
 * internal list, so getItem and getCount read only what updateValues pushes in. PlacesActivity
 * sends the prediction requests and hands the converted results here.
 */
package com.lantara.android.template;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;

public class PlacesAdapter extends ArrayAdapter<PlaceAutocomplete>{
    public static final String TYPE_DESTINATION = "destination";

    private static final String TAG = "PlaceAutocompleteAdapter";

    private ArrayList<PlaceAutocomplete> mResultList;
    private RectangularBounds mBounds;
    private String mPlaceType;
    private PlacesClient mPlacesClient;

    public PlacesAdapter(Context context, int resource, PlacesClient placesClient,
                         RectangularBounds bounds, String placeType) {
        super(context, resource);
        mPlacesClient = placesClient;
        mBounds = bounds;
        mPlaceType = placeType;
    }

    /**
     * A null list leaves the existing rows in place. A non-null list is copied into the current
     * list, or adopted by reference the first time. A non-empty list triggers
     * notifyDataSetChanged, and an empty or null one triggers notifyDataSetInvalidated.
     */
    public void updateValues(ArrayList<PlaceAutocomplete> results) {

        if(results != null && mResultList != null) {
            mResultList.clear();
            mResultList.addAll(results);

        } else if(results != null)
            mResultList = results;

        if(results != null && results.size() > 0)
            notifyDataSetChanged();
        else
            notifyDataSetInvalidated();
    }

    /**
     * The position must be below getCount, since it indexes mResultList directly.
     */
    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public int getCount() {
        // No rows until the first results come.
        return mResultList == null ? 0 : mResultList.size();
    }

    public void setBounds(RectangularBounds bounds) {
        mBounds = bounds;
    }

}

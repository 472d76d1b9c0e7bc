/*
 * Lets the user pick a place and hands it back to the calling activity as a Gson-serialized
 * RecentPlace. Each edit in the autocomplete field sends a Places prediction request.
 * autoPredictionsCallback turns the predictions into PlaceAutocomplete rows for PlacesAdapter, and
 * choosing a row fetches its details through mUpdatePlaceDetailsCallback. A place can also be
 * picked from the stored recents list, or from the home and work addresses loaded from the user's
 * metadata. Places chosen from search are added to the persisted recents when new, and every pick
 * ends in returnToSetup, which sets RESULT_OK and finishes. One session token is shared by all
 * prediction and fetch requests made while the screen is open.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.PlacesUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PlacesActivity extends BaseRideActivity implements GoogleApiClient.OnConnectionFailedListener{

    /**
     * Int extra. The value 1 selects destination mode, and any other value, or its absence (read
     * as -1), leaves placeType null.
     */
    private static final String EXTRA_PLACETYPE = "placeType";
    public static final String EXTRA_SHOW_LOCATIONS = "show_locations";

    /**
     * Same literal as PlacesAdapter.TYPE_DESTINATION, which getPlaceType assigns, so the equals
     * checks below match whichever constant produced the value.
     */
    public static final String TYPE_DESTINATION = "destination";
    private static final String TAG = "PlacesActivity";

    /**
     * In-memory copy of the persisted recents. Its indexes line up with the rows of lvPlaces built
     * in showRecentPlaces.
     */
    private List<RecentPlace> mPlaces = new ArrayList<>();
    private FrameLayout mHomeContainer, mWorkContainer;
    private TextView mHomeText;
    /**
     * Set only by setSavedLocations from the user's metadata, and returned directly when the home
     * container is tapped.
     */
    private RecentPlace mHomePlace;
    private RecentPlace mWorkPlace;
    private TextView mWorkText;

    private ProgressDialog mProgressDialog;


    private TextView mRecentsView;
    private ListView lvPlaces;


    private String placeType;
    private boolean showLocations;

    private PlacesClient mPlacesClient;
    private PlacesAdapter mAdapter;
    /**
     * Created once in onCreate and attached to every prediction and fetch request, so the Places
     * API sees them as one session.
     */
    private AutocompleteSessionToken mSessionToken;

    /**
     * Latest typed text. The text watcher writes it, and autoPredictionsCallback reads it when
     * adding the free-text fallback row.
     */
    private String query;

    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row comes from the adapter's own result list, which autoPredictionsCallback
            // keeps up to date.
            final PlaceAutocomplete item = mAdapter.getItem(position);

            if (item == null) {
                // Item not found.
                return;
            }

            Log.i(TAG, "Autocomplete item selected: " + item.description);

            // A row without a place id is the free-text fallback added in destination mode. It is
            // saved as an address-only place without calling the Places API.
            if(item.placeId == null && placeType != null && placeType.equals(TYPE_DESTINATION)) {
                createAndStoreCustomPlace(item);
                return;
            }

            // Requests only the fields that mUpdatePlaceDetailsCallback reads: name, address,
            // coordinates and types.
            List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG, Place.Field.TYPES);
            FetchPlaceRequest request = FetchPlaceRequest.builder(String.valueOf(item.placeId), placeFields).setSessionToken(mSessionToken).build();
            mPlacesClient.fetchPlace(request).addOnCompleteListener(mUpdatePlaceDetailsCallback);
            Log.i(TAG, "Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * On success, builds a RecentPlace from the place's name, address and coordinates, stores it
     * in recents and returns it. On failure the error is only logged and the screen stays open.
     */
    private OnCompleteListener<FetchPlaceResponse> mUpdatePlaceDetailsCallback =
        new OnCompleteListener<FetchPlaceResponse>() {
            @Override
            public void onComplete(@NonNull Task<FetchPlaceResponse> task) {
                if (task.isSuccessful()) {
                    FetchPlaceResponse response = task.getResult();
                    Place place = response.getPlace();
                    RecentPlace placePicked = new RecentPlace(place.getName(), place.getAddress(), place.getLatLng());
                    List<Place.Type> types = place.getTypes();
                    // Types may be absent from the response, in which case the airport flag is
                    // left unset.
                    if(types != null)
                        placePicked.setAirport(place.getTypes().contains(Place.Type.AIRPORT));

                    storePlaceInRecents(placePicked);
                    returnToSetup(placePicked);
                } else {
                    Log.e("Error", "API Failed: " + task.getException().getLocalizedMessage());
                }
            }
        };

    /**
     * Receives the results of each prediction request sent by the text watcher and pushes them
     * into mAdapter.
     */
    private OnCompleteListener<FindAutocompletePredictionsResponse> autoPredictionsCallback  = new OnCompleteListener<FindAutocompletePredictionsResponse>(){
        /**
         * Callback for the findAutocompletePredictions API call.
         */
        @Override
        public void onComplete(@NonNull Task<FindAutocompletePredictionsResponse> task) {
            // On failure the exception message is shown as a toast, and the dropdown keeps its
            // current rows.
            if (!task.isSuccessful()) {
                Exception exception = task.getException();

                String status = exception.getLocalizedMessage();
                Toast.makeText(PlacesActivity.this, "Error contacting API: " + status, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status);
                return;
            }

            FindAutocompletePredictionsResponse response = task.getResult();

            List<AutocompletePrediction> predictions = response.getAutocompletePredictions();

            ArrayList<PlaceAutocomplete> resultList;

            // With no prediction list, updateValues(null) keeps the previous rows but invalidates
            // the dropdown.
            if (predictions == null) {
                mAdapter.updateValues(null);
                return;
            }
            Log.i(TAG, "Query completed. Received " + predictions.size() + " predictions.");

            // Get the predictions using autocompletePredictions.iterator()


            Iterator<AutocompletePrediction> iterator = predictions.iterator();

            resultList = new ArrayList<>(predictions.size());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Each prediction becomes a row holding its place id and full text. Passing null
                // to getFullText applies no styling to the matched parts.
                resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
            }

            // In destination mode an empty result gets one row with a null place id holding the
            // current query, so any typed text can still be chosen. query is read when the
            // response arrives, so it holds the latest keystroke.
            if(resultList.size() == 0 && placeType != null && placeType.equals(TYPE_DESTINATION)) {
                resultList.add(new PlaceAutocomplete(null, query));
            }

            mAdapter.updateValues(resultList);

        }
    };

    /**
     * Reports a Google API client connection failure by logging its error code and showing it in a
     * toast.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        Toast.makeText(this, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_new);

        Intent intent = getIntent();
        // Saved home and work locations are shown unless the caller passes false.
        showLocations = intent.getBooleanExtra(EXTRA_SHOW_LOCATIONS, true);
        placeType = getPlaceType(intent.getIntExtra(EXTRA_PLACETYPE, -1));

        // The Places SDK is initialized with the key from resources before createClient, which
        // needs it.
        Places.initialize(this, getString(R.string.api_places));
        mPlacesClient = Places.createClient(this);
        mSessionToken = AutocompleteSessionToken.newInstance();

        AutoCompleteTextView autocompleteTextView = findViewById(R.id.autocomplete_places);
        autocompleteTextView.setOnItemClickListener(mAutocompleteClickListener);
        // Without a last known location the bounds fall back to the point 0,0. The bounds hold
        // just that single point, and they are used as a bias rather than a restriction.
        LatLng curLocation = LocationUtils.getLastLatLng(this);
        if(curLocation == null)
           curLocation = new LatLng(0,0);
        LatLngBounds latLngBounds = new LatLngBounds.Builder().include(curLocation).build();

        RectangularBounds bounds = RectangularBounds.newInstance(latLngBounds);
        mAdapter = new PlacesAdapter(this, android.R.layout.simple_list_item_1, mPlacesClient, bounds, placeType);
        autocompleteTextView.setAdapter(mAdapter);

        autocompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                // Every change, deletions included, sends a new prediction request tied to the
                // shared session token.
                query = charSequence.toString();
                FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                        // Call either setLocationBias() OR setLocationRestriction().
                        .setLocationBias(bounds)
                        .setQuery(query)
                        .setSessionToken(mSessionToken)
                        .build();

                mPlacesClient.findAutocompletePredictions(request).addOnCompleteListener(autoPredictionsCallback);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mRecentsView = findViewById(R.id.tv_places_recent);
        lvPlaces = findViewById(R.id.lv_places_list);

        mHomeContainer = findViewById(R.id.dr_places_home_container);
        // A home or work pick is returned directly and is not added to the recents list.
        mHomeContainer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                returnToSetup(mHomePlace);
            }
        });
        mWorkContainer = findViewById(R.id.dr_places_work_container);
        mWorkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToSetup(mWorkPlace);
            }
        });
        mHomeText = findViewById(R.id.dr_places_home);
        mWorkText = findViewById(R.id.dr_places_work);

        // Stored recents are shown first, before the saved locations are requested over the
        // network.
        getRecentPlaces();

        // Saved locations are requested only when the caller allows it and an active account
        // exists.
        if(showLocations && SessionUtils.hasActiveAccount(this))
            doGetUserMetadata();

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();
    }

    /**
     * Only 1 maps to destination mode. Every other value, including the -1 default, returns null,
     * which turns off the free-text destination fallback.
     */
    private String getPlaceType(int placeType){

        switch (placeType){
            case 1:
                return PlacesAdapter.TYPE_DESTINATION;
            default:
                return null;
        }
    }

    /**
     * A free-text destination has no name or coordinates, only the typed description as its
     * address. String.valueOf turns a null description into the text "null".
     */
    private void createAndStoreCustomPlace(PlaceAutocomplete currentPlace) {
        String placeString = String.valueOf(currentPlace.description);

        RecentPlace placePicked = new RecentPlace(null, placeString, null);
        storePlaceInRecents(placePicked);

        returnToSetup(placePicked);
    }

    /**
     * The place is serialized with Gson under "EXTRA_PLACE", so the caller must read it back as a
     * RecentPlace. Finishing here makes pending metadata callbacks return early through their
     * isFinishing checks.
     */
    private void returnToSetup(RecentPlace placePicked) {
        Intent returnIntent = new Intent();

        Bundle bdl = new Bundle();
        bdl.putString("EXTRA_PLACE", new Gson().toJson(placePicked));

        returnIntent.putExtras(bdl);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Clears the list, then replaces the reference with the stored list when one exists.
     * showRecentPlaces runs only when at least one place is available.
     */
    private void getRecentPlaces() {
        mPlaces.clear();

        if(PlacesUtils.hasRecentPlaces(this)) {
            mPlaces = PlacesUtils.getRecentPlaces(this);
        }
        if(mPlaces != null && mPlaces.size() > 0){
            showRecentPlaces();
        }
    }

    private void showRecentPlaces(){

        if (!(mRecentsView.getVisibility() == View.VISIBLE))
            mRecentsView.setVisibility(View.VISIBLE);
        if (!(lvPlaces.getVisibility() == View.VISIBLE))
            lvPlaces.setVisibility(View.VISIBLE);

        List<String> placesList = new ArrayList<>();

        for(RecentPlace place : mPlaces){
            // Shows the name, or the address for places without one, such as free-text
            // destinations.
            String placeName = place.getName() != null ? place.getName() : place.getAddress();
            placesList.add(placeName);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, placesList);
        lvPlaces.setAdapter(adapter);

        lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position indexes mPlaces directly because the rows were built in list
                // order. A recent pick is returned without being stored again.
                RecentPlace placePicked = mPlaces.get(position);
                returnToSetup(placePicked);
            }
        });
    }

    /**
     * The duplicate check relies on RecentPlace.equals. A new place is appended and the whole list
     * is written back through PlacesUtils, while an existing one is neither moved nor rewritten.
     */
    private void storePlaceInRecents(RecentPlace placePicked) {
        if(!mPlaces.contains(placePicked)) {
            mPlaces.add(placePicked);
            PlacesUtils.setRecentPlaces(this, mPlaces);
        }
    }


    /**
     * Shows a progress dialog, validates the session with that dialog, then queues a metadata
     * request using the current access token. The request is tagged with this activity.
     */
    private void doGetUserMetadata() {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Skips the request if the activity is already closing, for example after a place
                // was picked.
                if (isFinishing()) {
                    return;
                }

                String accessToken = SessionUtils.getAccessToken(PlacesActivity.this);
                VolleyHelper.getInstance(PlacesActivity.this).addToRequestQueue(RequestHelper.getInstance(PlacesActivity.this).BuildGetUserMetadataRequest(accessToken, new Response.Listener<UserMetadata>() {
                    @Override
                    public void onResponse(UserMetadata response) {
                        // A closing activity or an empty response leaves the views untouched.
                        if (isFinishing() || response==null) {
                            return;
                        }

                        mProgressDialog.dismiss();

                        setSavedLocations(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors go to ErrorHelper only while the activity is still open.
                        if (isFinishing()) {
                            return;
                        }

                        mProgressDialog.dismiss();

                        ErrorHelper.handleError(PlacesActivity.this, error);
                    }
                }).setTag(this));
            }
        });
    }

    private void setSavedLocations(UserMetadata response) {

        // Labels are matched case-insensitively against the localized home and work strings, and
        // other labels are ignored. When a label repeats, the last match wins. Coordinates are
        // converted from a list by LocationUtils.
        List<Location> locations = response.getLocations();
        if (locations == null) {
            return;
        }

        for (Location location : locations) {
            String label = location.getLabel().toLowerCase();
            if (label.contentEquals(getString(R.string.home).toLowerCase())) {
                mHomePlace = new RecentPlace(getString(R.string.home), location.getAddress(), LocationUtils.getLatLngFromList(location.getCoordinate()));
                mHomeText.setText(location.getAddress());
                mHomeContainer.setVisibility(View.VISIBLE);
            } else if (label.contentEquals(getString(R.string.work).toLowerCase())) {
                mWorkPlace = new RecentPlace(getString(R.string.work), location.getAddress(), LocationUtils.getLatLngFromList(location.getCoordinate()));
                mWorkText.setText(location.getAddress());
                mWorkContainer.setVisibility(View.VISIBLE);
            }
        }
    }

}

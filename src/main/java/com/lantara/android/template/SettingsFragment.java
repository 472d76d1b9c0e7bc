/*
 * Builds the settings screen from an XML preference resource and wires each entry to an action:
 * change password, pick home or work place, driver preferences, a help link, contact by email or
 * phone, share the app, and an optional branding link, plus a build-version summary. Once the
 * activity exists it validates the session, fetches the user's metadata and shows saved home and
 * work addresses as summaries. A place chosen for home or work comes back through onActivityResult
 * as JSON, becomes a labelled Location, is merged into the cached location list and is sent as an
 * update whose response refreshes the summaries. onStop cancels queued requests tagged with this
 * fragment.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.util.SystemUtils;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.driverPreferences.driverPreferences.DriverPreferencesActivity;
import com.lantara.android.template.model.RecentPlace;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen whose state is the cached user metadata, the progress dialog of the current
 * update, and the home and work preferences whose summaries display saved addresses.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Request codes passed with the place picker; onActivityResult handles only these two, and
     * getLabelForPlace maps any other code to the shared "other" label.
     */
    private static final int REQUEST_HOME = 0;
    private static final int REQUEST_WORK = 1;

    /**
     * Created fresh on each update call, replacing the previous dialog, and dismissed by that
     * update's response or error listener.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null until a fetch succeeds, and set to null again if a fetch returns null;
     * getUpdatedUserMetadata edits its location list in place.
     */
    private UserMetadata mUserMetadata;
    private Preference mHomePreference;
    private Preference mWorkPreference;

    /**
     * Copies the place's address, converts its LatLng into the list form Location stores, and
     * attaches the given label, which decides later whether it counts as home or work.
     */
    private Location convertPlaceToLocation(RecentPlace place, String label)
    {
        Location location = new Location();
        location.setAddress(place.getAddress());
        location.setCoordinate(LocationUtils.convertLatLngToList(place.getLatLng()));
        location.setLabel(label);
        return location;
    }

    /**
     * The session is validated before the request is built, so the access token read inside the
     * callback is the one current after validation; each callback rechecks the activity because
     * the fragment may detach while waiting.
     */
    private void doGetUserMetadata() {
        if (getActivity() == null)
            return;

        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null)
                    return;


                Response.Listener<UserMetadata> response = new Response.Listener<UserMetadata>() {
                    @Override
                    public void onResponse(UserMetadata response) {
                        // Stored before the null check, so a null response clears the cache and
                        // the next update starts from an empty list.
                        mUserMetadata = response;
                        if (getActivity() == null || response == null)
                            return;

                        setSavedLocations(response);
                    }
                };

                Response.ErrorListener error = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null)
                            return;

                        ErrorHelper.handleError(getActivity(), error);
                    }
                };
                String accessToken = SessionUtils.getAccessToken(getActivity());

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetUserMetadataRequest(accessToken, response, error).setTag(this));
            }
        });
    }

    /**
     * The progress dialog is shown before session validation and also passed to validateSession,
     * so it covers both the session check and the network update.
     */
    private void doUpdateUserMetadata(final UserMetadata.UserMetadataUpdateParams userMetadata) {
        if (getActivity() == null)
            return;

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null)
                    return;

                Response.Listener<UserMetadata> response = new Response.Listener<UserMetadata>() {
                    @Override
                    public void onResponse(UserMetadata response) {
                        if (getActivity() == null)
                            return;
                        // Dismissed before the summaries are refreshed from the returned metadata.
                        mProgressDialog.dismiss();
                        setSavedLocations(response);
                    }
                };

                Response.ErrorListener error = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null)
                            return;
                        mProgressDialog.dismiss();
                        ErrorHelper.handleError(getActivity(), error);
                    }
                };
                String accessToken = SessionUtils.getAccessToken(getActivity());

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildUpdateUserMetadataRequest(accessToken, userMetadata, response, error).setTag(this));
            }
        });
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI offers only email apps; the recipient goes in
     * EXTRA_EMAIL and the subject is the given text plus " Android", so an app named "Ride" gives
     * the subject "Ride Android".
     */
    private Intent getEmailIntent(String email, String subject) {
        return new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[] {email })
                .putExtra(Intent.EXTRA_SUBJECT, subject + " Android");
    }

    /**
     * The returned label is stored on the Location and matched case-insensitively by
     * setSavedLocations and getUpdatedUserMetadata, so it must equal the strings those methods
     * compare against.
     */
    private String getLabelForPlace(int requestCode)
    {
        switch(requestCode)
        {
            case REQUEST_HOME:
                return getString(R.string.home);
            case REQUEST_WORK:
                return getString(R.string.work);
            default:
                return getString(com.lantara.android.shared.R.string.other);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    private Intent getPhoneIntent(String phone) {
        return new Intent(Intent.ACTION_DIAL)
                .setData(Uri.parse("tel:" + phone));
    }

    /**
     * Labels are compared case-insensitively, and only the first location with the same label is
     * removed before the new one is appended. With cached labels [home, work, gym], updating Home
     * gives [work, gym, Home]. With no cache, the params carry a list holding only the new
     * location.
     */
    private UserMetadata.UserMetadataUpdateParams getUpdatedUserMetadata(Location updatedLocation)
    {
        List<Location> locations = null;

        if (mUserMetadata != null && mUserMetadata.getLocations() != null)
        {
            locations = mUserMetadata.getLocations();

            String updatedLabel = updatedLocation.getLabel().toLowerCase();

            for (Location location:locations)
            {
                if (updatedLabel.contentEquals(location.getLabel().toLowerCase()))
                {
                    locations.remove(location);
                    // The break also ends iteration right after the removal, so the for-each never
                    // advances over the list it just changed.
                    break;
                }
            }
        }
        else
        {
            locations = new ArrayList<>();
        }

        locations.add(updatedLocation);

        UserMetadata.UserMetadataUpdateParams updateParams = new UserMetadata.UserMetadataUpdateParams();
        updateParams.locations = locations;
        return updateParams;
    }

    /**
     * Only locations labelled home or work, compared in lower case, set a summary; other labels
     * are skipped, a later duplicate overwrites an earlier one, and a null list leaves the
     * summaries as they were.
     */
    private void setSavedLocations(UserMetadata userMetadata)
    {
        if (userMetadata.getLocations() == null)
            return;

        for (Location location:userMetadata.getLocations())
        {
            String label = location.getLabel().toLowerCase();

            if (label.contentEquals(getString(R.string.home).toLowerCase()))
                mHomePreference.setSummary(location.getAddress());
            else if (label.contentEquals(getString(R.string.work).toLowerCase()))
                mWorkPreference.setSummary(location.getAddress());
        }
    }

    /**
     * The fetch starts here, where getActivity() is available for the session check and request
     * queue.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        doGetUserMetadata();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as the user backing out of the picker, changes
        // nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode)
        {
            case REQUEST_HOME:
            case REQUEST_WORK:
                // The picker returns the chosen place serialized as JSON under "EXTRA_PLACE";
                // without that extra, nothing is saved.
                String placeJson = data.getStringExtra("EXTRA_PLACE");
                if (placeJson == null)
                    return;

                Gson gson = new Gson();
                RecentPlace place = gson.fromJson(placeJson, RecentPlace.class);

                Location updatedLocation = convertPlaceToLocation(place, getLabelForPlace(requestCode));

                final UserMetadata.UserMetadataUpdateParams updateParams = getUpdatedUserMetadata(updatedLocation);

                // A Handler created with no arguments uses this thread's looper, so the update
                // runs on a later pass of the message loop rather than inside the result callback.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doUpdateUserMetadata(updateParams);
                    }
                });
        }
    }

    /**
     * Each findPreference call expects its key to exist in pref_settings; a missing key gives null
     * and the next call on it throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);

        // Get an instance of resources for this fragment.
        Resources r = getResources();

        Preference aboutPreference =
                findPreference(r.getString(R.string.dr_pref_about_key));
        // The about title is a format string filled with the app name.
        aboutPreference.setTitle(r.getString(R.string.dr_pref_about_client,
                r.getString(R.string.app_name)));

        Preference changePasswordPreference =
                findPreference(r.getString(R.string.dr_pref_change_password_key));
        // Intents are built once here and reused on every click.
        final Intent changePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
        changePasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null)
                    AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_change_password_button_clicked));
                startActivity(changePasswordIntent);
                return true;
            }
        });

        final Intent placesIntent = new Intent(getActivity(), PlacesActivity.class);
        // One intent serves both home and work pickers; only the request code passed with it
        // differs.
        placesIntent.putExtra("show_locations", false);

        mHomePreference = findPreference(r.getString(R.string.dr_pref_home_key));
        mHomePreference.setIcon(R.drawable.ic_home_24dp);
        mHomePreference.setTitle(r.getString(R.string.home));
        mHomePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null)
                    AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_home_location_button_clicked));
                // The request code is what later tells onActivityResult which label the picked
                // place gets.
                getActivity().startActivityForResult(placesIntent, REQUEST_HOME);
                return true;
            }
        });

        mWorkPreference = findPreference(r.getString(R.string.dr_pref_work_key));
        mWorkPreference.setIcon(R.drawable.ic_work_24dp);
        mWorkPreference.setTitle(r.getString(R.string.work));
        mWorkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null)
                    AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_work_location_button_clicked));
                getActivity().startActivityForResult(placesIntent, REQUEST_WORK);
                return true;
            }
        });

            Preference driverPreferencesPreference = findPreference(getString(R.string.dr_pref_driver_key));
            driverPreferencesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (getActivity() != null)
                        AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_driver_preferences_button_clicked));
                    startActivity(new Intent(getActivity(), DriverPreferencesActivity.class));
                    return true;
                }
            });

        // Values from the app config override the bundled ones; a missing config or an empty value
        // falls back to string resources, except the phone, which has no fallback.
        String howItWorks = null;
        String email = null;
        String phone = null;
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        if (appConfig != null) {
            howItWorks = appConfig.getHowItWorks();
            email = appConfig.getEmail();
            phone = appConfig.getPhone();
        }

        if (TextUtils.isEmpty(howItWorks))
            howItWorks = getString(R.string.url_link_one);

        if (TextUtils.isEmpty(email)) {
            email = r.getString(R.string.url_link_two);
        }

        Preference howItWorksPreference =
                findPreference(r.getString(R.string.dr_pref_link_one_key));
        final Intent howItWorksIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(howItWorks));
        howItWorksPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning true still marks the click handled even when nothing is
                        // launched.
                        if (getActivity() == null)
                            return true;

                        AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_how_it_works_button_clicked));
                        // An ACTION_VIEW URL may have no app to open it, in which case a toast
                        // shows the shared error text instead of crashing.
                        try
                        {
                            startActivity(howItWorksIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getActivity(), getString(com.lantara.android.shared.R.string.error), Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });

        Preference contactPreference =
                findPreference(r.getString(R.string.dr_pref_link_two_key));
        final Intent emailIntent = getEmailIntent(email, r.getString(R.string.app_name));
        // A null phone intent is what later selects the email-only path in the contact click
        // handler.
        final Intent phoneIntent = TextUtils.isEmpty(phone) ? null : getPhoneIntent(phone);

        contactPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() == null)
                            return true;

                        AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_contact_button_clicked));
                        // With a phone number, the user picks from a two-item list; otherwise
                        // email opens directly.
                        if (phoneIntent != null) {
                            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                            adapter.add(getString(com.lantara.android.shared.R.string.email));
                            adapter.add(getString(com.lantara.android.shared.R.string.phone));

                            new AlertDialog.Builder(getActivity())
                                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            try {

                                                // Positions in the adapter: 0 = email, 1 = phone.
                                                if (which == 0) {
                                                    startActivity(emailIntent);
                                                } else if (which == 1) {
                                                    startActivity(phoneIntent);
                                                }

                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(getActivity(), getString(com.lantara.android.shared.R.string.error), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            try {
                                startActivity(emailIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getActivity(), getString(com.lantara.android.shared.R.string.error), Toast.LENGTH_LONG).show();
                            }
                        }
                        return true;
                    }
                });

        // The version summary is set only when the lookup returns a non-empty string; otherwise
        // whatever summary the XML defines stays.
        Preference buildVersionPreference =
                findPreference(r.getString(R.string.dr_pref_build_version_key));
        String version = SystemUtils.GetPackageVersion(
                getActivity().getPackageManager(), getActivity().getPackageName());
        if (version.length() > 0) {
            buildVersionPreference.setSummary(version);
        }

        Preference sharePreference =
                findPreference(r.getString(R.string.dr_pref_share_key));
        sharePreference.setTitle(getString(R.string.share));
        sharePreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() == null)
                            return true;

                        // Plain-text share whose subject and message both include the app name,
                        // and whose message also carries a store link built from this package
                        // name.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        shareIntent.setType("text/plain");

                        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.share_app_title, getString(R.string.app_name)));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message,
                                getString(R.string.app_name),
                                getString(com.lantara.android.shared.R.string.url_play_store, getActivity().getPackageName())));

                        try
                        {
                            startActivity(shareIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getActivity(), getString(com.lantara.android.shared.R.string.error), Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
        );

        // Unless branding is hidden, find the "dr_pref_lantara_key" Preference and set it up.
        Preference lantaraPreference =
                findPreference(r.getString(R.string.dr_pref_lantara_key));

        // When the shared hide_branding flag is true, the entry is removed from the screen;
        // otherwise it opens the branding URL.
        if (getResources().getBoolean(com.lantara.android.shared.R.bool.hide_branding))
            getPreferenceScreen().removePreference(lantaraPreference);
        else {
            // Create intent with the branding URL and link it to the "dr_pref_lantara_key" Preference.
            final Intent lantaraIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(r.getString(com.lantara.android.shared.R.string.url_lantara)));
            lantaraPreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            startActivity(lantaraIntent);
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Requests carrying this fragment as their tag are cancelled on the shared queue when the
     * screen stops; the null check covers a queue that was never created.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null)
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
    }
}

/*
 * Shows one ride's receipt as HTML in a WebView and lets the rider mark that ride's accepted
 * driver as preferred or rejected. The ride arrives as JSON in an intent extra, and without it the
 * activity finishes at once. After creation and on every restart it validates the session and
 * sends two independent requests: the receipt HTML fills the web view, and the user metadata
 * decides whether the preference bar is shown. The prefer and reject buttons open a confirmation
 * dialog. Confirming builds update params from the loaded metadata and sends them, and on success
 * the stored metadata is replaced and the bar slides away. A menu action asks the server to resend
 * the receipt after its own confirmation.
 */
package com.lantara.android.template;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class RideReceiptActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * These values are passed as metadataType, and the switch in getUserMetadataUpdateParams
     * matches on them to pick which driver list to extend.
     */
    public static final String DRIVER_PREFERENCE_PREFERRED = "driver_preference_preferred";
    public static final String DRIVER_PREFERENCE_REJECTED = "driver_preference_rejected";

    private WebView mWebView;
    private LinearLayout mPreferencesContainer;
    private LinearLayout mPreferView;
    private LinearLayout mRejectView;

    /**
     * Parsed from the intent extra in onCreate and non-null whenever onCreate gets past its early
     * finish, which the request builders rely on when they call getId().
     */
    private RiderRide mRide;
    /**
     * Shared by the resend flow and the preference flow: each flow puts a new dialog here, and the
     * callbacks dismiss whichever dialog the field holds when they run.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Stays null until the metadata request succeeds. While it is null getUserMetadataUpdateParams
     * returns null, so confirming a preference before the load sends nothing and shows no progress
     * dialog.
     */
    private UserMetadata mUserMetadata;
    private ContentLoadingProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ride_receipt);

        // Gson returns null for a null JSON string, so a missing extra also leaves mRide null and
        // ends in the finish below.
        if (getIntent() != null) {
            Gson gson = new Gson();
            String ride = getIntent().getStringExtra("com.lantara.android.extra.RIDE");
            mRide = gson.fromJson(ride, RiderRide.class);
        }

        if (mRide == null) {
            finish();
            // The early return keeps the view lookups and listener setup from running for an
            // activity that is already finishing.
            return;
        }

        mWebView = findViewById(R.id.wv_ride_receipt);
        // JavaScript is enabled so scripts inside the receipt HTML can run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mPreferencesContainer = findViewById(R.id.dr_ride_receipt_preferences_container);
        mPreferView = findViewById(R.id.dr_ride_receipt_prefer);
        mRejectView = findViewById(R.id.dr_ride_receipt_reject);
        mPreferView.setOnClickListener(this);
        mRejectView.setOnClickListener(this);
        mProgressBar = findViewById(R.id.progress);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();

        // ContentLoadingProgressBar delays showing and enforces a minimum display time, so a fast
        // answer does not flash it. Only the receipt callbacks hide it; the metadata load does
        // not.
        mProgressBar.show();

        // The two loads run independently and may answer in either order. Neither depends on the
        // other, because updateUI only needs the metadata and the ride, and the ride is already
        // set.
        doGetRideReceipt();
        doGetUserMetadata();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ride_receipt, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_ride_receipt_send) {
            // Only the send item is handled here; the result of super is still returned, so other
            // items such as home fall through to BaseActivity.
            showResendReceiptDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancelAll(this) only reaches requests tagged with this activity: the receipt and the
        // metadata loads, which onRestart asks for again. The resend and preference requests are
        // tagged with their callback and finish.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Pending loads were dropped by onStop, so both are requested again and the bar is shown
        // until the receipt answers.
        mProgressBar.show();
        doGetRideReceipt();
        doGetUserMetadata();
    }

    private void doGetRideReceipt() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // The callback can run after the user has left the screen, so nothing is queued
                // once the activity is finishing. The same guard in each listener below stops UI
                // updates on a closing activity.
                if (isFinishing()) {
                    return;
                }

                // The request is tagged with the activity so that cancelAll(this) in onStop can
                // remove it.
                VolleyHelper.getInstance(RideReceiptActivity.this).addToRequestQueue(
                    RequestHelper.getInstance(RideReceiptActivity.this).BuildGetRideReceiptRequest(
                            SessionUtils.getAccessToken(RideReceiptActivity.this),
                            mRide.getId(),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    mProgressBar.hide();
                                    updateWebView(response);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    mProgressBar.hide();
                                    ErrorHelper.handleError(RideReceiptActivity.this, error, null);
                                }
                            }
                    ).setTag(RideReceiptActivity.this)
                );
            }
        });
    }

    private void doGetUserMetadata() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) {
                    return;
                }

                VolleyHelper.getInstance(RideReceiptActivity.this).addToRequestQueue(
                    RequestHelper.getInstance(RideReceiptActivity.this).BuildGetUserMetadataRequest(
                            SessionUtils.getAccessToken(RideReceiptActivity.this),
                            new Response.Listener<UserMetadata>() {
                                @Override
                                public void onResponse(UserMetadata response) {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // The new metadata replaces the old one before updateUI, so
                                    // the bar's visibility always reflects the latest server
                                    // lists.
                                    mUserMetadata = response;
                                    updateUI();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    ErrorHelper.handleError(RideReceiptActivity.this, error, null);
                                }
                            }
                    ).setTag(RideReceiptActivity.this)
                );
            }
        });
    }

    private void updateWebView(String html) {
        // With a null base URL the WebView uses about:blank as the base, so relative links in the
        // receipt do not resolve against any host.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private void showResendReceiptDialog() {
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.email_receipt_title))
                .setMessage(getString(R.string.email_receipt_message))
                .setPositiveButton(getString(R.string.email_receipt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doResendRideReceipt();
                        }
                    })
                .setNegativeButton(com.lantara.android.shared.R.string.cancel, null)
                .show();
    }

    private void doResendRideReceipt() {
        // The progress dialog is shown before the session check and is also passed to it. The
        // request listeners dismiss it whether the request succeeds or fails.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) {
                    return;
                }

                VolleyHelper.getInstance(RideReceiptActivity.this).addToRequestQueue(
                    RequestHelper.getInstance(RideReceiptActivity.this).BuildResendRideReceiptRequest(
                            SessionUtils.getAccessToken(RideReceiptActivity.this),
                            mRide.getId(),
                            new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    mProgressDialog.dismiss();
                                    Toast.makeText(
                                            RideReceiptActivity.this,
                                            getString(R.string.receipt_sent),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    mProgressDialog.dismiss();
                                    ErrorHelper.handleError(RideReceiptActivity.this, error, null);
                                }
                            }
                    ).setTag(this)
                );
            }
        });
    }

    private void showSetPreferenceDialog(
            String message,
            final String metadataType) {
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.set_driver_preference)
                        .concat(getString(com.lantara.android.shared.R.string.symbol_question)))
                .setMessage(message)
                .setPositiveButton(getString(R.string.set_preference),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The confirm reads the accepted driver chain from the ride at click
                            // time. The id is the inner getDriver() string, the same value
                            // updateUI checks against the metadata lists.
                            doUpdateUserMetadata(
                                    mRide.getAcceptedDriver().getDriver().getDriver(),
                                    metadataType);
                        }
                    })
                .setNegativeButton(com.lantara.android.shared.R.string.cancel, null)
                .show();
    }

    /**
     * Returns without any UI when the metadata has not loaded yet (params null), or when
     * metadataType matched neither constant (both lists null). Otherwise it sends the update and,
     * on success, adopts the server's metadata.
     */
    public void doUpdateUserMetadata(final String driverId, final String metadataType) {
        final UserMetadata.UserMetadataUpdateParams params = getUserMetadataUpdateParams(
                driverId, metadataType);
        if (params == null ||
                (params.preferredDrivers == null && params.rejectedDrivers == null)) {
            return;
        }

        // The progress dialog is created only after the params are known to be usable, so an early
        // return leaves no dialog on screen.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) {
                    return;
                }

                VolleyHelper.getInstance(RideReceiptActivity.this).addToRequestQueue(
                    RequestHelper.getInstance(RideReceiptActivity.this).BuildUpdateUserMetadataRequest(
                            SessionUtils.getAccessToken(RideReceiptActivity.this),
                            params,
                            new Response.Listener<UserMetadata>() {
                                @Override
                                public void onResponse(UserMetadata response) {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    mProgressDialog.dismiss();
                                    mUserMetadata = response;
                                    // The bar is animated away only after the server confirmed the
                                    // change; a failure leaves it visible so the rider can try
                                    // again.
                                    setPreferenceFinished();
                                    Toast.makeText(
                                            RideReceiptActivity.this,
                                            getString(R.string.driver_preference_updated),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    mProgressDialog.dismiss();
                                    ErrorHelper.handleError(RideReceiptActivity.this, error, null);
                                }
                            }
                    ).setTag(this)
                );
            }
        });
    }

    /**
     * Builds params holding only a copy of the list for the chosen type (the stored one changes
     * only with the server's answer), and the other list stays null. With
     * preferred [A] and rejected [], rejecting B gives rejectedDrivers [B] and preferredDrivers
     * null. The appended User carries only its id. metadataType must not be null, because a switch
     * on a null String throws NullPointerException.
     */
    private UserMetadata.UserMetadataUpdateParams getUserMetadataUpdateParams(
            final String userId,
            final String metadataType) {
        if (mUserMetadata == null) {
            return null;
        }

        UserMetadata.UserMetadataUpdateParams params =
                new UserMetadata.UserMetadataUpdateParams();
        User user = new User();
        user.setId(userId);

        // A metadataType that matches neither case sets neither list, and doUpdateUserMetadata
        // treats that as nothing to send.
        switch (metadataType) {
            case DRIVER_PREFERENCE_PREFERRED:
                List<User> preferredDrivers =
                        mUserMetadata.getPreferredDrivers() == null ?
                                new ArrayList<User>() :
                                new ArrayList<User>(mUserMetadata.getPreferredDrivers());
                // No check for an existing entry is made here. The buttons are normally reachable
                // only while updateUI finds the driver in neither list.
                preferredDrivers.add(user);

                params.preferredDrivers = preferredDrivers;
                break;

            case DRIVER_PREFERENCE_REJECTED:
                List<User> rejectedDrivers =
                        mUserMetadata.getRejectedDrivers() == null ?
                                new ArrayList<User>()  :
                                new ArrayList<User>(mUserMetadata.getRejectedDrivers());
                rejectedDrivers.add(user);

                params.rejectedDrivers = rejectedDrivers;
                break;
        }

        return params;
    }

    /**
     * Linear scan comparing ids, true on the first match. userId must be non-null because equals
     * is called on it; a User with a null id simply never matches.
     */
    private boolean userIsInList(List<User> drivers, final String userId) {
        for (User user : drivers) {
            if (userId.equals(user.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the driver id is in the preferred or the rejected list, treating a null list as
     * empty. For example, with preferred [d1] and rejected null, "d1" gives true and "d2" gives
     * false. A null id gives false. mUserMetadata must be non-null, which updateUI checks before
     * calling.
     */
    private boolean isDriverPreferenceSet(final String driverId) {
        return driverId != null &&
                ((mUserMetadata.getPreferredDrivers() != null &&
                        userIsInList(
                                mUserMetadata.getPreferredDrivers(),
                                driverId)) ||
                (mUserMetadata.getRejectedDrivers() != null &&
                        userIsInList(
                                mUserMetadata.getRejectedDrivers(),
                                driverId)));
    }

    private void setPreferenceFinished() {
        // Translating by the container's own height moves it down by one full height. If it has
        // not been laid out, the height is 0 and it only disappears when the animation ends.
        int height = mPreferencesContainer.getHeight();
        mPreferencesContainer
                .animate()
                .translationY(height)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // GONE is set after the slide so the container stops taking layout space;
                        // the translation stays applied to it.
                        mPreferencesContainer.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Acts only when the ride has an accepted driver with a driver object and the metadata has
     * loaded. Otherwise the container keeps whatever visibility it already has.
     */
    private void updateUI() {
        if (mRide != null && mRide.getAcceptedDriver() != null &&
                mRide.getAcceptedDriver().getDriver() != null &&
                mUserMetadata != null) {
            final String driverId = mRide.getAcceptedDriver().getDriver().getDriver();
            // If the driver is already in either list the bar is hidden, and if the driver is in
            // neither it is shown. This also covers a restart, which calls this again with fresh
            // metadata.
            mPreferencesContainer.setVisibility(isDriverPreferenceSet(driverId) ?
                    View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each button passes its own prompt and the matching constant, and that constant later
        // selects the list in getUserMetadataUpdateParams.
        if (id == R.id.dr_ride_receipt_prefer) {
            showSetPreferenceDialog(
                getString(R.string.set_driver_preference_preferred_message),
                DRIVER_PREFERENCE_PREFERRED);
        } else if (id == R.id.dr_ride_receipt_reject) {
            showSetPreferenceDialog(
                getString(R.string.set_driver_preference_rejected_message),
                DRIVER_PREFERENCE_REJECTED);
        }
    }
}

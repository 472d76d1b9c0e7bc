/*
 * Main rider screen: a navigation drawer built from one RecyclerView adapter (profile header, menu
 * rows, ride list, footer) beside one content fragment that shows ride setup, waiting, active or
 * complete. setFragment is the hub; drawer clicks, fragment and adapter callbacks, onCreate and
 * onGotRides all route through it. The fragment tags it assigns are the shared state that the
 * isOn* and get* helpers query. Session state chooses the drawer: setProfileValues for a signed-in
 * user, showLoginDrawer for a guest, and resetNavigation after a successful login result.
 * doGetRides fetches rides, stores them, feeds the adapter, then lets onGotRides pick a screen,
 * while a broadcast receiver live between onResume and onPause refreshes the shown ride on pushes.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.dialog.ProfileDialog;
import com.lantara.android.shared.util.DeepLinkUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.corporateAccounts.corporateAccounts.CorporateAccountsActivity;
import com.lantara.android.template.redcap.RedCapUtils;
import com.lantara.android.template.utils.RiderError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the fragment, adapter and dialog callback interfaces so those components report back
 * here, and most of those reports end in setFragment.
 */
public class MainActivity extends BaseRideActivity implements View.OnClickListener,
        BaseRideFragment.Callback,
        RideSetupFragment.Callbacks,
        RideListAdapterNew.Callbacks,
        ProfileDialog.Callback,
        TipDialog.Callback,
        RideExtraDetailsDialog.Callback {

    /**
     * Request code for the login screen opened from the guest header; onActivityResult calls
     * resetNavigation only when this code returns RESULT_OK.
     */
    public static final int REQUEST_LOGIN = 1000;
    //Menu
    protected DrawerLayout mDrawerLayout;
    /**
     * Needs syncState in onPostCreate and every configuration change forwarded to it, or the
     * toolbar icon drifts out of step with the drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mRightDrawer;
    private RelativeLayout mProfileContainer;
    private CircleImageView ivProfileIcon;
    private TextView tvProfileNameValue;
    /**
     * Reloaded from UserUtils on each setProfileValues call and handed to the profile dialog; null
     * when no user is stored.
     */
    private User mUser;
    private RecyclerView mRecyclerView;
    /**
     * Built once in onCreate; onResume registers the receiver with it, so buildIntentFilter must
     * run before the first onResume.
     */
    private IntentFilter mFilter;

    private View mEditProfileView;
    private View mHeaderView;
    private View mScheduleView;
    private View mMyRidesHeaderView;
    private View mPaymentView;
    private TextView mMyRidesView;

    private View mHistoryView;
    private View mCorporateView;
    private RideListAdapterNew rideListAdapter;
    /**
     * Starts as an immutable empty list so the adapter built in onCreate never gets null;
     * doGetRides replaces the reference and never edits it in place.
     */
    private List<RiderRide> mRidesList = Collections.emptyList();
    private FrameLayout dropdownContainer;
    private ImageView mDropdownView;
    private TextView mEmailView;
    private View mLogoutView;
    private View mSettingsView;

    /**
     * Registered through the inherited sBroadcastManager only while the activity is resumed, so
     * pushes that arrive while paused are not handled here.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getLogTag(), "Responding to push.");
            if(intent != null) {
                // -1 is the default when the extra is missing, meaning there is no notification to
                // cancel.
                int notificationId = intent.getIntExtra("com.lantara.android.extra.NOTIFICATION_ID", -1);
                if(notificationId != -1) {
                    m_notificationManager.cancel(notificationId);
                }
                // Either action refreshes whichever ride screen is visible; with the setup screen
                // visible, refreshCurrentRide does nothing.
                if(intent.getAction().contentEquals("com.lantara.android.action.EVENT") || intent.getAction().contentEquals("com.lantara.android.action.NEWCHAT")) {
                    refreshCurrentRide();
                }
            }
        }
    };

    /**
     * Only these two actions are delivered to mBroadcastReceiver, matching the two it checks.
     */
    private void buildIntentFilter() {
        mFilter = new IntentFilter();
        mFilter.addAction("com.lantara.android.action.EVENT");
        mFilter.addAction("com.lantara.android.action.NEWCHAT");
    }

    /**
     * Inflated with no parent because the adapter or footer container attaches it later; the id
     * set here is what onClick dispatches on.
     */
    private View createNavigationItem(int id, int drawableId, String caption) {
        View view = getLayoutInflater().inflate(R.layout.navigation_header_item, null, false);
        view.setId(id);
        ((ImageView)view.findViewById(R.id.dr_navigation_headeritem_imageview)).setImageResource(drawableId);
        ((TextView)view.findViewById(R.id.dr_navigation_headeritem_textview)).setText(caption);
        return view;
    }

    /**
     * If the setup screen is already visible, only the drawer closes; otherwise setFragment with a
     * null ride installs a fresh setup fragment.
     */
    private void createNewRide() {
        //start new ride process
        if(!isOnRideSetup()) {
            setFragment(null, false);
        }
        mDrawerLayout.closeDrawers();
    }

    /**
     * The progress dialog is shown before session validation and passed into it; each response
     * path dismisses it after the finishing check.
     */
    private void doLogout() {

        final ProgressDialog progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();

        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback(){

            @Override
            public void onSessionValid() {

                Request<?> request = RequestHelper.getInstance(MainActivity.this).BuildLogoutRequest(
                        SessionUtils.getAccessToken(MainActivity.this),
                        new Response.Listener(){
                            @Override
                            public void onResponse(Object response) {

                                // Once the activity is finishing, the dialog and drawer views must
                                // not be touched, so the response is dropped.
                                if(isFinishing()) {
                                    return;
                                }
                                progressDialog.dismiss();
                                //invalidate session and show the login drawer
                                SessionUtils.invalidateAuthData(MainActivity.this);
                                UserUtils.invalidateUser(MainActivity.this);
                                showLoginDrawer();
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                if(isFinishing()) {
                                    return;
                                }
                                progressDialog.dismiss();
                                ErrorHelper.handleError(MainActivity.this, error, null);
                            }
                        });
                VolleyHelper.getInstance(MainActivity.this).addToRequestQueue(request.setTag(this));
            }
        });
    }

    /**
     * Quiet reload with no progress dialog; used after launch, by the refresh menu item and after
     * a ride is created or completed.
     */
    private void doGetRides() {
        SessionUtils.validateSession(this, new SessionUtils.Callback(){

            @Override
            public void onSessionValid() {

                if(isFinishing()) {
                    return;
                }
                //get list of rides
                Request<?> request = RequestHelper.getInstance(MainActivity.this).BuildGetRidesRequest(
                        SessionUtils.getAccessToken(MainActivity.this),
                        new Response.Listener<List<RiderRide>>() {
                            @Override
                            public void onResponse(List<RiderRide> response) {

                                if(isFinishing()) {
                                    return;
                                }
                                // The list must be stored before onGotRides, because it reads
                                // mRidesList. A null answer counts as no rides.
                                mRidesList = response != null ? response : new ArrayList<RiderRide>();

                                //add in real list
                                rideListAdapter.updateData(mRidesList);

                                // A null response empties the list but leaves the previous count
                                // in the header, since only a real list updates the text.
                                if(response != null) {
                                    mMyRidesView.setText(getString(R.string.my_rides, response.size()));
                                }

                                // Runs last, so it sees the list just stored and the adapter rows
                                // already updated, which selectView(0) relies on.
                                onGotRides();

                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                if(isFinishing()) {
                                    return;
                                }

                                ErrorHelper.handleError(MainActivity.this,error, null);
                            }
                        });

                VolleyHelper.getInstance(MainActivity.this).addToRequestQueue(request.setTag(this));

            }
        });
    }

    /**
     * A fragment found by tag counts only while visible, so a fragment that is attached but
     * hidden, or not yet shown, reports false.
     */
    private boolean isOnRideActive(){
        RideActiveFragment fragment = (RideActiveFragment) getSupportFragmentManager().findFragmentByTag("rideActiveFragment");

        return (fragment != null && fragment.isVisible());
    }

    private boolean isOnRideComplete(){
        RideCompleteFragment fragment = (RideCompleteFragment) getSupportFragmentManager().findFragmentByTag("rideCompleteFragment");

        return (fragment != null && fragment.isVisible());
    }

    private boolean isOnRideSetup(){
        RideSetupFragment fragment = (RideSetupFragment) getSupportFragmentManager().findFragmentByTag("rideSetupFragment");

        return (fragment != null && fragment.isVisible());
    }

    private boolean isOnRideWaiting(){
        RideWaitingFragment fragment = (RideWaitingFragment) getSupportFragmentManager().findFragmentByTag("rideWaitingFragment");

        return (fragment != null && fragment.isVisible());
    }

    /**
     * Acts only while the setup screen is visible, so a fetch never pulls the user off a ride
     * screen. Example: one ride that is not Completed opens its screen and highlights row 0; one
     * Completed ride stays on setup but row 0 is still highlighted; two or more open the drawer;
     * an empty list does nothing.
     */
    private void onGotRides() {

        if (isFinishing()) {
            return;
        }

        //select new ride view
        if (mRidesList.size() > 0 && isOnRideSetup()) {

            if (mRidesList.size() == 1) {
                RiderRide ride = mRidesList.get(0);
                if (ride != null && ride.getStatus() != null && !ride.getStatus().equals(Ride.RideStatus.Completed.getValue())) {
                    setFragment(ride, false);
                }
                rideListAdapter.selectView(0);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    /**
     * Confirmation step: only the positive button calls doLogout; cancel has a null listener and
     * just dismisses.
     */
    private void promptLogout() {

        new AlertDialog.Builder(this)
                .setTitle(getString(com.lantara.android.shared.R.string.log_out))
                .setMessage(getString(R.string.log_out_message, getString(R.string.app_name)))
                .setPositiveButton(getString(com.lantara.android.shared.R.string.log_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        doLogout();
                    }
                })
                .setNegativeButton(com.lantara.android.shared.R.string.cancel, null)
                .show();
    }

    /**
     * Undoes showLoginDrawer after login. Edit profile and logout stay hidden, and the arrow and
     * the ride rows are set to match, which is the collapsed dropdown state that
     * toggleNavigationMenu expects.
     */
    private void resetNavigation() {
        // Removes the guest handler so tapping the header no longer opens the login screen. Name,
        // email and photo are filled by setProfileValues, which onResume runs after this result
        // returns if an account is active.
        mHeaderView.setOnClickListener(null);
        mDropdownView.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        rideListAdapter.showItems(true);
        mDropdownView.setVisibility(View.VISIBLE);
        tvProfileNameValue.setVisibility(View.VISIBLE);
        mScheduleView.setVisibility(View.VISIBLE);
        mMyRidesHeaderView.setVisibility(View.VISIBLE);
        mPaymentView.setVisibility(View.VISIBLE);
        mHistoryView.setVisibility(View.VISIBLE);
        mCorporateView.setVisibility(View.VISIBLE);
        mSettingsView.setVisibility(View.VISIBLE);
    }

    /**
     * Refills the header from the stored user each resume; with no user it hides the dropdown and
     * returns before wiring the profile icon, so the dialog can't open without a user.
     */
    private void setProfileValues() {
        mUser = UserUtils.getUser(this);

        if(mUser == null) {
            dropdownContainer.setVisibility(View.GONE);
            return;
        }else {
            dropdownContainer.setVisibility(View.VISIBLE);
        }
        // Both names are needed; if either is empty the previous text stays.
        if(!TextUtils.isEmpty(mUser.getFirstName()) && !TextUtils.isEmpty(mUser.getLastName())) {
            tvProfileNameValue.setText(mUser.getFirstName() + " " + mUser.getLastName());
        }
        if(!TextUtils.isEmpty(mUser.getEmail())) {
            mEmailView.setText(mUser.getEmail());
        }

        if(!TextUtils.isEmpty(mUser.getPhoto())) {
            // The same drawable is used as placeholder and error image, so a failed load still
            // shows the default icon.
            Glide.with(this).load(mUser.getPhoto()).apply(new RequestOptions().placeholder(R.drawable.ic_profile_big ).error(R.drawable.ic_profile_big)).into(ivProfileIcon);
        }

        ivProfileIcon.setOnClickListener(this);
    }

    /**
     * Guest layout: the header becomes a login button, the profile dialog is unreachable, and
     * every account-only row is hidden, including edit profile and logout in case the menu was
     * expanded.
     */
    private void showLoginDrawer() {
        //show slide to guest
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(MainActivity.this, SplashActivity.class);
                startActivityForResult(main, REQUEST_LOGIN);
            }
        });

        ivProfileIcon.setImageResource(R.drawable.ic_profile_big);
        ivProfileIcon.setOnClickListener(null);
        tvProfileNameValue.setVisibility(View.GONE);
        mEmailView.setText(getString(R.string.log_in_signup));

        //hide other stuff
        mDropdownView.setVisibility(View.GONE);
        mScheduleView.setVisibility(View.GONE);
        mMyRidesHeaderView.setVisibility(View.GONE);
        mEditProfileView.setVisibility(View.GONE);
        mLogoutView.setVisibility(View.GONE);
        mPaymentView.setVisibility(View.GONE);
        mHistoryView.setVisibility(View.GONE);
        mCorporateView.setVisibility(View.GONE);
        mSettingsView.setVisibility(View.GONE);
    }

    /**
     * The schedule row's visibility is the only open/closed flag, so every other method that shows
     * or hides it must leave the rows consistent. Expanding swaps schedule, My Rides and the ride
     * rows for edit profile and logout, and flips the arrow.
     */
    private void toggleNavigationMenu() {
        if(mScheduleView.getVisibility() == View.VISIBLE) {
            mDropdownView.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
            mScheduleView.setVisibility(View.GONE);
            mMyRidesHeaderView.setVisibility(View.GONE);
            mEditProfileView.setVisibility(View.VISIBLE);
            mLogoutView.setVisibility(View.VISIBLE);
            rideListAdapter.showItems(false);
        }else {
            mDropdownView.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
            mScheduleView.setVisibility(View.VISIBLE);
            mMyRidesHeaderView.setVisibility(View.VISIBLE);
            mEditProfileView.setVisibility(View.GONE);
            mLogoutView.setVisibility(View.GONE);
            rideListAdapter.showItems(true);
        }
    }

    /**
     * The fragment lookup may return null, but it is used only after the visibility check confirms
     * it exists.
     */
    @Override
    public void UseTip(int tip) {
        RideCompleteFragment fragment = getRideCompleteFragment();
        if (isOnRideComplete()) {
            fragment.UseTip(tip);
        }
    }

    /**
     * Checks waiting, active and complete in turn, refreshing the first visible one; setFragment
     * keeps one fragment in content_frame, so at most one matches.
     */
    public void refreshCurrentRide() {
        if(isOnRideWaiting()) {
            RideWaitingFragment rideWaitingFragment = getRideWaitingFragment();
            rideWaitingFragment.doRefreshRide(true);
        } else if(isOnRideActive()){
            RideActiveFragment fragment = getRideActiveFragment();
            fragment.doRefreshRide(true);
        }else if(isOnRideComplete()){
            RideCompleteFragment rideCompleteFragment = getRideCompleteFragment();
            rideCompleteFragment.doRefreshRide(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for request code 500, including a cancel, goes to the setup fragment, which
        // must already exist under its tag.
        if (requestCode == 500) {

            RideSetupFragment fragment = getRideSetupFragment();
            fragment.placesResult(resultCode, data);

        } else if (requestCode == RiderError.REQUEST_PAYMENT || requestCode == RideSetupFragment.REQUEST_AUTH_CREATE_RIDE) {

            // A cancelled payment or sign-in leaves the screen as it was.
            if (resultCode == RESULT_OK) {

                // The sign-in for a new ride also restores the logged-in drawer before the ride
                // values are rechecked.
                if(requestCode == RideSetupFragment.REQUEST_AUTH_CREATE_RIDE) {
                    resetNavigation();
                }
                if (isOnRideSetup()) {
                    //refresh the UI
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            RideSetupFragment fragment = getRideSetupFragment();
                            fragment.checkRideValues();
                        }
                    });
                }

            }
        } else if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                resetNavigation();
            }
        }
    }

    /**
     * Back closes the open drawer first, then an open ride details panel on the setup screen, and
     * only then falls through to the default.
     */
    @Override
    public void onBackPressed() {
        if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
            return;
        } else if(isOnRideSetup() && isRideDetailsOpen()) {
            getRideSetupFragment().closeRideDetails();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Dispatches on the ids given in onCreate. Rows that open a screen only set intent, which is
     * started once at the end; the dialog, toggle, new ride and logout rows leave it null.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        Intent intent = null;

        if (viewId == R.id.picture_navigation_header) {

            showProfileDialog();
        } else if (viewId == R.id.dr_dropdown_container_navigation_header) {
            toggleNavigationMenu();
        } else if (viewId == R.id.dr_navigation_headeritem_schedule_container) {
            AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_new_ride_button_clicked));
            rideListAdapter.deselectView();
            createNewRide();
        } else if (viewId == R.id.dr_navigation_headeritem_edit_profile_container) {
            AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_edit_profile_button_clicked));
            Intent editProfile  = new Intent(MainActivity.this, EditProfileActivity.class);
            startActivity(editProfile);
        } else if (viewId == R.id.dr_navigation_headeritem_logout_container) {
            AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_log_out_button_clicked));
            promptLogout();
        } else if (viewId == R.id.dr_navigation_footeritem_payment_container) {
            AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_payment_button_clicked));
            intent = new Intent(this, PaymentMethodsActivity.class);
        } else if (viewId == R.id.dr_navigation_footeritem_history_container) {
            AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_ride_history_button_clicked));
            intent = new Intent(this, RideHistoryActivity.class);
        } else if (viewId == R.id.dr_navigation_footeritem_corporate_container) {
            AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_accounts_button_clicked));
            intent = new Intent(this, CorporateAccountsActivity.class);
        } else if (viewId == R.id.dr_navigation_footeritem_settings_container) {
            AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_settings_button_clicked));
            intent = new Intent(this, SettingsActivityNew.class);
        }
            if (intent != null) {
                startActivity(intent);
            }
    }

    /**
     * Lets the drawer toggle recompute its indicator after rotation or other changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without an active account in the RedCap package, the user is sent to the splash screen.
        // The return skips all setup below, so no views are inflated for this instance.
        if (!SessionUtils.hasActiveAccount(this) && RedCapUtils.isRedCap(getPackageName())) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main_new);

        Toolbar toolbar = findViewById(R.id.tb_lantara);
        setSupportActionBar(toolbar);

        buildIntentFilter();

        //setup list adapter here
        mRecyclerView = findViewById(R.id.dr_recycler_view_drawer_main);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);

        // Header views are added to the adapter in this order, which is the drawer order: profile
        // header, book a ride, My Rides count, edit profile, logout; the four footer rows go into
        // one container added as the footer.
        mHeaderView = getLayoutInflater().inflate(R.layout.navigation_header, null, false);
        LinearLayout footerContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.navigation_footer_container, null, false);

        mScheduleView = createNavigationItem(R.id.dr_navigation_headeritem_schedule_container, com.lantara.android.shared.R.drawable.ic_add_circle_black_24dp, getString(R.string.book_a_ride));
        mScheduleView.setOnClickListener(this);

        mMyRidesHeaderView = getLayoutInflater().inflate(R.layout.navigation_my_rides_header, null, false);
        mMyRidesView = mMyRidesHeaderView.findViewById(R.id.dr_my_rides_textview);
        // Shows a count of 0 until doGetRides returns a list.
        mMyRidesView.setText(getString(R.string.my_rides, 0));

        mEditProfileView = createNavigationItem(R.id.dr_navigation_headeritem_edit_profile_container, com.lantara.android.shared.R.drawable.ic_account_circle_black_24dp, getString(com.lantara.android.shared.R.string.edit_profile));
        mEditProfileView.setOnClickListener(this);
        // Edit profile and logout start hidden, which is the collapsed state toggleNavigationMenu
        // expects from a visible schedule row.
        mEditProfileView.setVisibility(View.GONE);

        mLogoutView = createNavigationItem(R.id.dr_navigation_headeritem_logout_container, com.lantara.android.shared.R.drawable.ic_vpn_key_black_24dp, getString(com.lantara.android.shared.R.string.log_out));
        mLogoutView.setOnClickListener(this);
        mLogoutView.setVisibility(View.GONE);

        mPaymentView = createNavigationItem(R.id.dr_navigation_footeritem_payment_container, com.lantara.android.shared.R.drawable.ic_payment_black_24dp, getString(com.lantara.android.shared.R.string.payment));
        mPaymentView.setOnClickListener(this);

        mHistoryView = createNavigationItem(R.id.dr_navigation_footeritem_history_container, com.lantara.android.shared.R.drawable.ic_history_black_24dp, getString(R.string.ride_history));
        mHistoryView.setOnClickListener(this);

        mCorporateView = createNavigationItem(R.id.dr_navigation_footeritem_corporate_container, R.drawable.ic_corporate_briefcase, getString(R.string.accounts));
        mCorporateView.setOnClickListener(this);

        mSettingsView = createNavigationItem(R.id.dr_navigation_footeritem_settings_container, com.lantara.android.shared.R.drawable.ic_settings_black_24dp, getString(com.lantara.android.shared.R.string.settings));
        mSettingsView.setOnClickListener(this);


        // The adapter starts with the empty list; doGetRides later passes real data through
        // updateData.
        rideListAdapter = new RideListAdapterNew(this, mRidesList);
        rideListAdapter.addHeader(mHeaderView);
        rideListAdapter.addHeader(mScheduleView);
        rideListAdapter.addHeader(mMyRidesHeaderView);
        rideListAdapter.addHeader(mEditProfileView);
        rideListAdapter.addHeader(mLogoutView);
        footerContainer.addView(mPaymentView);
        footerContainer.addView(mHistoryView);
        footerContainer.addView(mCorporateView);
        footerContainer.addView(mSettingsView);
        rideListAdapter.addFooter(footerContainer);

        mRecyclerView.setAdapter(rideListAdapter);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(com.lantara.android.shared.R.color.white_dark));
        // These header child views are looked up here so setProfileValues and showLoginDrawer,
        // first run in onResume, can use them.
        ivProfileIcon = mHeaderView.findViewById(R.id.picture_navigation_header);
        tvProfileNameValue = mHeaderView.findViewById(R.id.name_navigation_header);
        mEmailView = mHeaderView.findViewById(R.id.email_navigation_header);
        mDropdownView = mHeaderView.findViewById(R.id.dr_dropdown_navigation_header);
        mDropdownView.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        dropdownContainer = mHeaderView.findViewById(R.id.dr_dropdown_container_navigation_header);
        dropdownContainer.setOnClickListener(this);

        // Opening and closing both invalidate the options menu and log the same analytics event.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                toolbar,
                com.lantara.android.shared.R.string.drawer_open,
                com.lantara.android.shared.R.string.drawer_close){

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                supportInvalidateOptionsMenu();
                AnalyticsHelper.Companion.getInstance().track(MainActivity.this, getString(R.string.analytics_event_nav_button_clicked));
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                supportInvalidateOptionsMenu();
                AnalyticsHelper.Companion.getInstance().track(MainActivity.this, getString(R.string.analytics_event_nav_button_clicked));
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Only on a fresh start; after recreation the FragmentManager restores the previous
        // content fragment, which a new setup fragment would replace.
        if(savedInstanceState == null) {
            setFragment(null, false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * mLatLng is the inherited position field, checked for null after the superclass handles the
     * update; only the setup and active screens receive location.
     */
    @Override
    public void onLocationUpdated(Double latitude, Double longitude) {
        super.onLocationUpdated(latitude, longitude);

        if(mLatLng != null) {
            if (isOnRideSetup()) {
                    getRideSetupFragment().updateLocation(mLatLng, false);
            } else if(isOnRideActive()){
                getRideActiveFragment().updateLocation(mLatLng);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes the new intent to DeepLinkUtils; the activity is reused, so links also arrive
        // here, not only through onCreate.
        DeepLinkUtils.setIntent(this, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // On the setup screen the ride list is reloaded, which may switch screens through
        // onGotRides; on a ride screen the shown ride is refreshed instead.
        if (item.getItemId() == R.id.dr_main_menuitem_refresh) {
            if(isOnRideSetup()) {
                doGetRides();
            }else {
                refreshCurrentRide();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume, so the receiver is never registered twice.
        sBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // syncState runs here because the drawer's open state is only restored after onCreate.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();

        // Guests don't fetch rides, so their list stays empty.
        if(SessionUtils.hasActiveAccount(this)) {
            doGetRides();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Chooses the drawer layout on each resume, so a login or logout done elsewhere shows up
        // on return.
        if(SessionUtils.hasActiveAccount(this)) {
            setProfileValues();
        }else {
            showLoginDrawer();
        }
        sBroadcastManager.registerReceiver(mBroadcastReceiver, mFilter);

    }

    //callbacks
    @Override
    public void onRideClicked(RiderRide ride) {
        AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_ride_list_clicked));
        mDrawerLayout.closeDrawers();
        setFragment(ride, true);
    }

    /**
     * Reloads the list so the finished ride's state shows in the drawer, then returns to setup.
     */
    @Override
    public void onRideComplete() {
        doGetRides();
        setFragment(null, false);
    }

    @Override
    public void onRideCreated(RiderRide ride) {

        // Starts a reload, then shows the new ride at once without waiting for the list.
        doGetRides();

        setFragment(ride, false);
    }


    @Override
    public void onRideExtraDetailsSaved(TempRide ride) {

        // Only the setup screen takes extra details; if it has been replaced, the saved details
        // are ignored here.
        if(isOnRideSetup()) {
            getRideSetupFragment().onRideExtraDetailsSaved(ride);
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        DeepLinkUtils.startSession(this);
    }

    @Override
    public void onStop(){
        super.onStop();


        // Cancels queued Volley requests whose tag is this activity when the activity leaves the
        // screen.
        if(VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }


    @Override
    public void sendToMain() {
        super.sendToMain();

        // After the superclass handling, the content goes back to the setup screen.
        setFragment(null, false);
    }


    /**
     * Picks one content fragment for the ride and replaces content_frame with it. Without
     * override, asking for the screen already shown returns early and keeps the current fragment.
     */
    public void setFragment(RiderRide ride, boolean override) {

        // Stores the ride, even a null one, before anything else, including before an early
        // return.
        RideUtils.setRide(this, ride);

        //get fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();

        //update fragment according to what state the ride is in
        Fragment fragment;
        String fragmentTag;

        // A null ride, or one the inherited checkRideStatus rejects, falls to the setup branch.
        if(ride != null && checkRideStatus(ride)) {

            mScheduleView.setSelected(false);

            //then we have an active ride
            //choose according to ride status
            if(ride.getStatus() != null && ride.getStatus().equals(Ride.RideStatus.Completed.getValue())) {
                if(override || !isOnRideComplete()) {
                    fragment = new RideCompleteFragment();
                    fragmentTag = "rideCompleteFragment";
                }else {
                    return;
                }

            } else if(ride.getAcceptedDriver() != null && ride.getAcceptedDriver().getDriver() != null) {
                if(override || !isOnRideActive()) {
                    fragment = new RideActiveFragment();
                    fragmentTag = "rideActiveFragment";
                }else {
                    return;
                }

            }else {
                if(override || !isOnRideWaiting()){
                    fragment = new RideWaitingFragment();
                    fragmentTag = "rideWaitingFragment";
                }else{
                    return;
                }

            }

        }else {
            //then we have no active ride, default to schedule
            mScheduleView.setSelected(true);
            rideListAdapter.deselectView();
            if(isOnRideSetup()) {
                return;
            }
            fragment  = new RideSetupFragment();

            fragmentTag = "rideSetupFragment";
        }

        // commit is asynchronous, so isOn* checks made right after setFragment still see the old
        // fragment until the transaction runs.
        if(!isFinishing()) {
            //replace fragment
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragmentTag).commit();

        }


    }


    /**
     * Each getter returns null when no fragment has that tag; callers check the matching isOn*
     * first.
     */
    private RideActiveFragment getRideActiveFragment() {
        return (RideActiveFragment) getSupportFragmentManager().findFragmentByTag("rideActiveFragment");
    }

    private RideCompleteFragment getRideCompleteFragment() {
        return (RideCompleteFragment) getSupportFragmentManager().findFragmentByTag("rideCompleteFragment");
    }

    private RideSetupFragment getRideSetupFragment() {
        return (RideSetupFragment) getSupportFragmentManager().findFragmentByTag("rideSetupFragment");
    }

    private RideWaitingFragment getRideWaitingFragment() {
        return (RideWaitingFragment) getSupportFragmentManager().findFragmentByTag("rideWaitingFragment");
    }

    /**
     * Static accessor for code that needs to update the My Rides count.
     */
    public static TextView getMyRidesView(MainActivity activity) {
        return activity.mMyRidesView;
    }

    /**
     * Assumes a setup fragment exists; onBackPressed checks isOnRideSetup first.
     */
    private boolean isRideDetailsOpen() {
        return getRideSetupFragment().isRideDetailsOpen();
    }

    //PROFILE
    private void showProfileDialog() {
        // Reached only from the profile icon, which setProfileValues wires only when a user is
        // stored.
        DialogUtils.ShowProfileDialog(mUser, false, getSupportFragmentManager());
    }

    @Override
    public void onEditProfile() {
        Intent editProfile  = new Intent(MainActivity.this, EditProfileActivity.class);
        startActivity(editProfile);
    }

    @Override
    public void onRideRefreshed(RiderRide ride) {
        // Without override, a refresh keeps the current screen unless the state changed, e.g. a
        // driver accepting moves a waiting ride to the active screen.
        setFragment(ride, false);
    }
}

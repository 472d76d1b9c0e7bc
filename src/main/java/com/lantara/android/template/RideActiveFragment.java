/*
 * Shows the driver, vehicle and status of an accepted ride above a map of the pickup point, the
 * driver and the rider, and keeps polling for ride changes. onViewCreated binds the views, asks
 * for the map asynchronously and fills the labels; onMapReady stores the map, pads it above the
 * status bar and draws the markers. Each ride update from the base class reruns updateUI and
 * updateMap. updateUI picks the status text from the ride status and scheduled time, and starts a
 * 5 or 10 second CountDownTimer that calls doRefreshRide and then restarts itself. Menu items
 * confirm a cancel, open chat or dial the driver through a proxy number, falling back to the
 * driver's own phone.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.Calls;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.async.MapsDownloadTask;
import com.lantara.android.template.listeners.IGetRideDirectionsListener;
import com.lantara.android.template.utils.AnimationUtils;
import com.lantara.android.template.utils.FeatureUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Shows the map to the user while waiting for a driver to arrive for an active ride.
 */

public class RideActiveFragment extends BaseRideFragment implements OnMapReadyCallback{
    //region properties and constructors
    private MenuItem mChatItem, mCancelItem;
    /**
     * Driver name, vehicle name and status label; updateUI leaves the previous text in place when
     * the ride supplies an empty label.
     */
    private TextView mDriverLabelView, mVehicleLabelView, mStatusView;
    private CircleImageView mProfileView;
    /**
     * Shared by callDriver and doCancelRide, each of which replaces it with a new dialog; the same
     * instance is also handed to SessionUtils.validateSession.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created on the first updateMap that has a pickup location, then only moved, and removed once
     * the ride is in progress.
     */
    private Marker mStartMarker;
    /**
     * Created on the first updateMap that has a driver location; later positions are animated onto
     * this same marker.
     */
    private Marker mDriverMarker;
    /**
     * Filled from the ride by getLatLngs at the start of every updateMap.
     */
    private LatLng mStartLoc;
    /**
     * Filled by getLatLngs only when the ride has an accepted driver, so without one it keeps its
     * previous value.
     */
    private LatLng mDriverLoc;
    /**
     * Pushed in from outside through updateLocation; it is included in the camera bounds and is
     * the first choice for centering while the ride is in progress.
     */
    private LatLng mCurrentLoc;
    /**
     * Chat data of the accepted driver, reassigned in updateUI; its rider unread count picks the
     * chat icon in onPrepareOptionsMenu and is zeroed by enterChat.
     */
    private Chat m_chatData;
    /**
     * The one polling timer used by both startFastTimer and startSlowTimer; each start method
     * cancels the other's running timer before replacing this reference.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * These flags record which interval is running; onPause reads them to decide whether there is
     * a timer to cancel, and updateUI reads them so it does not start a second timer of the same
     * speed.
     */
    private boolean isSlowTimerRunning = false;
    private boolean isFastTimerRunning = false;
    /**
     * Null until onMapReady, so updateMap, onPause and onResume check it before touching the map.
     */
    private GoogleMap mMap;
    /**
     * Driver session of the accepted driver, kept by updateUI for calling the driver, drawing the
     * driver marker and requesting the ETA.
     */
    private DriveSession mDriveSession;

    //endregion 

    //region public methods

    public void updateLocation(LatLng loc) {
        // Only stores the location; the camera does not move until the next updateMap, which runs
        // from onMapReady or onRideUpdated.
        mCurrentLoc = loc;
    }

    //endregion

    //region overriden methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not take part in the options menu, and the chat, cancel
        // and call items would never be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ride_confirmed_active, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProfileView = view.findViewById(R.id.iv_ride_confirmed_profile);
        mDriverLabelView = view.findViewById(R.id.tv_ride_confirmed_driver_label);
        mVehicleLabelView = view.findViewById(R.id.tv_ride_confirmed_vehicle_label);
        mStatusView = view.findViewById(R.id.tv_ride_confirmed_active_status);

        // The map is a child fragment declared in the layout; getMapAsync later calls onMapReady,
        // so the updateUI below runs before any map exists and markers are drawn from onMapReady
        // instead.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.f_ride_confirmed_active_map);
        mapFragment.getMapAsync(this);

        updateUI();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The my-location layer needs the fine location permission, so it is turned on only when
        // that has been granted.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        // Gestures are off so that the user cannot move the camera; updateMap alone decides where
        // it points.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // The listener stays registered, so the map padding is recomputed on every layout pass,
        // for example after the status text wraps onto more lines.
        final ViewTreeObserver observer = mStatusView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() != null && getActivity().getWindow() != null) {
                    View viewToResizeTo = getActivity().getWindow().findViewById(android.R.id.content);
                    // Worked example: content height 1800 px, toolbar 150 px and status view top
                    // 1400 px give a bottom padding of 1800 - 150 - 1400 = 250 px, so camera
                    // framing and markers stay above the area covered by the status bar.
                    int resizeHeight = viewToResizeTo.getHeight();
                    // The cast assumes the host activity is MainActivity; its toolbar height is
                    // subtracted when it has one.
                    View actionBar = ((MainActivity) getActivity()).getActionBarToolbar();
                    if (actionBar != null) {
                        resizeHeight = resizeHeight - actionBar.getHeight();
                    }
                    int viewToResizeToTop = mStatusView.getTop();
                    resizeHeight = resizeHeight - viewToResizeToTop;
                    mMap.setPadding(0,0,0,resizeHeight);
                }
            }
        });

        // Now that the map exists, the markers and camera from the current ride can be drawn.
        updateMap();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ride_confirmed, menu);
        // The items are kept so that onPrepareOptionsMenu can hide the cancel item and swap the
        // chat icon.
        mChatItem = menu.findItem(R.id.action_ride_confirmed_chat);
        mCancelItem = menu.findItem(R.id.action_ride_confirmed_cancel);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // only show cancel if the ride is not started
        if (mRide != null) {
            // Cancel is hidden and disabled once the ride is in progress or completed; for other
            // statuses the item keeps the visibility it already has.
            String rideStatus = mRide.getStatus();
            if (rideStatus.equals(Ride.RideStatus.Completed.getValue()) || rideStatus.equals(Ride.RideStatus.InProgress.getValue())) {
                mCancelItem.setVisible(false);
                mCancelItem.setEnabled(false);
            }
        }

        boolean isChatDataValid = (m_chatData != null);
        // The unread icon shows only when the chat data exists and its rider unread count is above
        // zero; otherwise the plain bubble from the shared resources is used.
        if (isChatDataValid && m_chatData.getRiderChatUnread() > 0) {
            mChatItem.setIcon(R.drawable.ic_action_chat_unread);
        } else {
            mChatItem.setIcon(com.lantara.android.shared.R.drawable.ic_chat_bubble_white_24dp);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each branch records an analytics event before acting on it.
        if (id == R.id.action_ride_confirmed_cancel) {
            AnalyticsHelper.Companion
                    .getInstance()
                    .track(getActivity(), getString(R.string.analytics_event_cancel_ride_button_clicked));
            confirmCancelRide();
        } else if (id == R.id.action_ride_confirmed_chat) {
            AnalyticsHelper.Companion
                    .getInstance()
                    .track(getActivity(), getString(R.string.analytics_event_message_driver_button_clicked));
            enterChat();
        } else if (id == R.id.action_ride_confirmed_call) {
            AnalyticsHelper.Companion
                    .getInstance()
                    .track(getActivity(), getString(R.string.analytics_event_call_driver_button_clicked));
            callDriver();
        }
        // The result of the superclass is returned, so this method does not itself report the item
        // as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer and clearing both flags stops polling while paused and lets a later
        // updateUI start a timer again.
        if (isSlowTimerRunning || isFastTimerRunning) {
            mCountDownTimer.cancel();
            isSlowTimerRunning = false;
            isFastTimerRunning = false;
        }
        // The my-location layer is switched off while paused and switched back on in onResume,
        // each time only if the permission is held.
        if (mMap != null && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every queued Volley request whose tag is this fragment instance.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMap != null && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * A failed refresh leaves the current labels, map and timers unchanged.
     */
    @Override
    public void onRefreshFailed() {

    }

    @Override
    public void onRideUpdated() {
        // Updates that arrive while the fragment is not visible are skipped, so the views keep
        // their old content until an update arrives while it is visible.
        if (isVisible()) {
            updateUI();
            updateMap();
        }
    }
    //endregion

    //region public methods

    public void updateUI() {
        // Without an accepted driver nothing on screen changes and no timer is started.
        if ((mRide != null) && (mRide.getAcceptedDriver() != null)) {
            AcceptedDriver ad = mRide.getAcceptedDriver();
            // re-assign chat data to report on
            m_chatData = ad.getChat();
            // Invalidating the menu makes onPrepareOptionsMenu run again with the new chat data
            // and ride status.
            getActivity().supportInvalidateOptionsMenu();

            if (ad.getDriver() != null) {
                mDriveSession = ad.getDriver();
                if (!TextUtils.isEmpty(mDriveSession.getLabel())) {
                    mDriverLabelView.setText(mDriveSession.getLabel());
                }
                if (!TextUtils.isEmpty((mDriveSession.getPhoto()))) {
                    // Glide loads the driver photo asynchronously, showing the default profile
                    // image while loading and if the load fails.
                    Glide.with(getActivity())
                            .load(mDriveSession.getPhoto())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.ic_profile_big)
                                    .error(R.drawable.ic_profile_big))
                            .into(mProfileView);
                }

                if (mDriveSession.getVehicle() != null) {
                    Vehicle vehicle = mDriveSession.getVehicle();
                    if (!TextUtils.isEmpty(vehicle.getLabel())) {
                        mVehicleLabelView.setText(vehicle.getLabel());
                    }
                }

                String status = mRide.getStatus();
                // An in-progress or arrived ride shows a fixed message on the secondary color; the
                // text is replaced only when it differs from what is shown.
                if (status != null && (status.equals(Ride.RideStatus.InProgress.getValue()) || status.equals(Ride.RideStatus.Arrived.getValue()))) {
                    if (getActivity() != null) {
                        mStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.client_secondary));
                        if (status.equals(Ride.RideStatus.InProgress.getValue())) {
                            if (!mStatusView.getText().toString().contentEquals(getString(com.lantara.android.shared.R.string.ride_in_progress))) {
                                mStatusView.setText(getString(com.lantara.android.shared.R.string.ride_in_progress));
                            }
                        } else {
                            if (!mStatusView.getText().toString().contentEquals(getString(R.string.driver_has_arrived))) {
                                mStatusView.setText(getString(R.string.driver_has_arrived));
                            }
                        }
                    }
                } else {
                    if (mRide.getScheduledTime() != null && getActivity() != null) {
                        // The remaining time is truncated to whole minutes; a ride 25 min 40 s
                        // away gives 25 and takes the ETA branch, and a scheduled time in the past
                        // gives a negative value, which also counts as under 30.
                        long scheduledTime = DateTimeUtils.convertDate(mRide.getScheduledTime()).getTime();
                        long currentTime = System.currentTimeMillis();
                        long timeDifference = scheduledTime - currentTime;
                        long minutesDifference = TimeUnit.MILLISECONDS.toMinutes(timeDifference);
                        // The ETA branch also needs valid coordinates for both the pickup and the
                        // driver; from 30 to 60 minutes neither branch runs, so the status text is
                        // not changed and no timer is started here.
                        if (minutesDifference < 30
                                && (LocationUtils.isValidLatLng(mRide.getStartLoc())
                                && LocationUtils.isValidLatLng(mDriveSession.getCurrentLoc()))) {
                            // The URL uses the pickup location as origin and the driver's location
                            // as destination.
                            String driverEtaUrl = getDriverEtaUrl(LocationUtils.getLatLngFromList(mRide.getStartLoc()), LocationUtils.getLatLngFromList(mDriveSession.getCurrentLoc()));
                            // The listener returns early once the fragment is detached, because
                            // getString and getColor need an attached activity; otherwise it shows
                            // the result as a number of minutes.
                            MapsDownloadTask downloadTask = new MapsDownloadTask(new IGetRideDirectionsListener() {
                                @Override
                                public void GetRideDirectionsComplete(String result) {
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    String driverEta = convertSecondsToMinutes(result);
                                    mStatusView.setText(getString(R.string.driver_arriving_eta, driverEta));
                                    mStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.client_secondary));
                                }
                            });
                            downloadTask.execute(driverEtaUrl);
                            //start a fast (5 second) interval timer
                            if (!isFastTimerRunning) {
                                startFastTimer();
                            }
                        } else if (minutesDifference > 60) {
                            // The stored time is shifted by the ride's start-time UTC offset,
                            // given in minutes, and shown with the start time zone name, in the
                            // form label, short date, time and zone in parentheses.
                            Date date = DateTimeUtils.convertDate(mRide.getScheduledTime(), DateTimeUtils.minutesToMilliseconds(mRide.getStartTimeUTCOffset()));
                            String dateDisplay =
                                    String.format(
                                            "%s: %s %s (%s)",
                                            getString(R.string.driver_confirmed_for),
                                            DateTimeUtils.formatShortDate(getActivity(), date),
                                            DateTimeUtils.formatTime(getActivity(), date),
                                            mRide.getStartTimeZone());
                            // Text and the green background are set only when the formatted text
                            // has changed.
                            if (!mStatusView.getText().toString().contentEquals(dateDisplay)) {
                                mStatusView.setText(dateDisplay);
                                mStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.lantara_green));
                            }
                            //start a slow (10 second) interval timer
                            if (!isSlowTimerRunning) {
                                startSlowTimer();
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region private methods

    private void callDriver() {
        // The driver must have a phone number, because the error path falls back to dialing it
        // directly.
        if ((mDriveSession != null) && (mDriveSession.getPhone() != null) && (getActivity() != null)) {
            mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
            mProgressDialog.show();
            // On success the proxy number is dialed; on any Volley error the driver's own number
            // is dialed instead, and the progress dialog is dismissed in both cases.
            doGetProxyPhoneNumber(new Response.Listener<Calls>() {
                @Override
                public void onResponse(Calls proxy) {
                    mProgressDialog.dismiss();
                    showPhoneDial(proxy.proxyPhone);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String phone = mDriveSession.getPhone();
                    mProgressDialog.dismiss();
                    showPhoneDial(phone);
                }
            });
        }
    }

    private void confirmCancelRide() {
        if (getActivity() != null) {
            // The positive button starts doCancelRide; the negative button has no listener, so it
            // only closes the dialog.
            AlertDialog.Builder confirmCancelDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(com.lantara.android.shared.R.string.cancel_ride).concat(getString(com.lantara.android.shared.R.string.symbol_question)))
                .setMessage(getString(com.lantara.android.shared.R.string.cancel_inactive_ride_message))
                .setPositiveButton(getString(com.lantara.android.shared.R.string.cancel_ride), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doCancelRide();
                    }
                })
                .setNegativeButton(com.lantara.android.shared.R.string.cancel, null);

            confirmCancelDialog.show();
        }
    }

    private void doCancelRide() {
        if (getActivity() != null) {

            // The progress dialog stays up through session validation and the cancel request, and
            // is dismissed by whichever response arrives.
            mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
            mProgressDialog.show();

            SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() == null) {
                        return;
                    }
                    // The cancel request carries the access token and the ride id; on success the
                    // base class callback is told the ride is complete, and on error ErrorHelper
                    // handles the failure.
                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper
                            .getInstance(getActivity())
                            .BuildRiderCancelRideRequest(
                                    SessionUtils.getAccessToken(getActivity()),
                                    mRide.getId(),
                                    new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            mProgressDialog.dismiss();
                                            mCallback.onRideComplete();
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(getActivity(), error, null);
                                        }
                                    })
                            .setTag(this));
                }
            });
        }
    }

    // request a proxy phone number for calling the driver
    private void doGetProxyPhoneNumber(Response.Listener<Calls> onSuccess, Response.ErrorListener onError) {
        // No request is made when the fragment is detached or not resumed.
        if (getActivity() == null || !isResumed()) {
            return;
        }

        // The session is validated first, then the proxy number request is queued with the
        // caller's success and error listeners.
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper
                        .getInstance(getActivity())
                        .BuildGetProxyPhoneNumberRequest(
                                SessionUtils.getAccessToken(getActivity()),
                                mRide.getId(),
                                onSuccess, onError)
                        .setTag(this));
            }
        });
    }


    // open up the native chat interface
    private void enterChat() {
        // The unread count is cleared locally before chat opens, so the menu redraws the plain
        // chat icon without waiting for a ride refresh.
        if ((m_chatData != null) && (m_chatData.getRiderChatUnread() > 0)) {
            m_chatData.setRiderChatUnread(0);
            getActivity().supportInvalidateOptionsMenu();
        }
        // ChatActivity receives the whole ride through its intent factory.
        startActivity(ChatActivity.newIntent(getActivity(), mRide));
    }

    // given two points, generate the request for converting to an ETA
    private String getDriverEtaUrl(LatLng origin, LatLng destination) {

        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + destination.latitude + "," + destination.longitude;

        // Sensor enabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
    }

    // access the latlngs pieces of this ride
    private void getLatLngs() {
        // The pickup location is reassigned every time, while the driver location is updated only
        // when the ride has a driver session.
        mStartLoc = (LocationUtils.getLatLngFromList(mRide.getStartLoc()));
        if ((mRide.getAcceptedDriver() != null) && (mRide.getAcceptedDriver().getDriver() != null)) {
            DriveSession ds = mRide.getAcceptedDriver().getDriver();
            mDriverLoc = (LocationUtils.getLatLngFromList(ds.getCurrentLoc()));
        }
    }

    // get the vehicle type icon to show up
    private int getVehicleIcon(Vehicle vehicle) {
        // The default icon is used when third-party drivers are turned off by the feature flag, or
        // when the vehicle or its type is missing.
        if (!FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) || vehicle == null || TextUtils.isEmpty(vehicle.getType())) {
            return R.drawable.ic_vehicle_default;
        } else {
            // The taxi flag is checked before the type, so a taxi gets the taxi icon whatever type
            // it has.
            if (vehicle.isTaxi()) {
                return R.drawable.ic_vehicle_taxi;
            }

            String vehicleType = vehicle.getType();
            if (vehicleType.equals(Vehicle.Type.Sedan.getValue())) {
                // A sedan splits on the luxury flag into two different icons.
                if (vehicle.isLuxury()) {
                    return R.drawable.ic_vehicle_blackcar_sedan;
                } else {
                    return R.drawable.ic_vehicle_yayyo_sedan;
                }
            } else if (vehicleType.equals(Vehicle.Type.SUV.getValue())) {
                return R.drawable.ic_vehicle_blackcar_suv;
            } else if (vehicleType.equals(Vehicle.Type.StretchLimo.getValue())) {
                return R.drawable.ic_vehicle_blackcar_limo;
            } else if (vehicleType.equals(Vehicle.Type.Sprinter.getValue())) {
                return R.drawable.ic_vehicle_yayyo_suv;
            } else {
                // Any type not listed falls back to the default icon.
                return R.drawable.ic_vehicle_default;
            }
        }
    }

    // set a marker for where the driver currently is
    private void setDriverMarker() {
        // A map, a driver session and a driver location are all needed to place the marker.
        if ((mMap != null) && (mDriveSession != null) && (mDriverLoc != null)) {
            if (mDriverMarker == null) {
                // The marker is anchored at its center and flat, so the vehicle icon turns to the
                // driver's bearing about its own middle.
                mDriverMarker = mMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .rotation(mDriveSession.getCurrentLocBearing())
                        .position(mDriverLoc)
                        .title(getString(R.string.driver_location))
                        .icon(BitmapDescriptorFactory.fromResource(getVehicleIcon(mDriveSession.getVehicle())))
                        .flat(true));
            } else {
                // Later updates animate the existing marker to the new position and bearing
                // instead of adding another one.
                AnimationUtils.rotateAndTranslateMarker(mDriverMarker, mDriverLoc, mDriveSession.getCurrentLocBearing());
            }
        }
    }

    // set a marker for where the rider originally must go to
    private void setStartMarker() {
        if ((mMap != null) && (mStartLoc != null)) {
            if (mStartMarker == null) {
                // The drawable is drawn into a square bitmap using its intrinsic height for both
                // sides; an intrinsic height of 150 px gives a 150 by 150 bitmap.
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_start_56dp);
                int height = drawable.getIntrinsicHeight();
                drawable.setBounds(0, 0, height, height);
                Bitmap bitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.draw(canvas);
                mStartMarker = mMap.addMarker(new MarkerOptions()
                            .position(mStartLoc)
                            .title(getString(com.lantara.android.shared.R.string.pickup_location))
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            } else {
                // An existing marker is only moved, so its icon is built once.
                mStartMarker.setPosition(mStartLoc);
            }
        }
    }

    // start the call intent
    private void showPhoneDial(String phone) {
        if (getActivity() != null) {
            // ACTION_DIAL opens the dialer with the number filled in, without placing the call, so
            // no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phone));
            try {
                startActivity(callIntent);
            } catch (ActivityNotFoundException ex) {
                // When no app can handle the dial intent, a dialog shows the number so the user
                // can dial it by hand.
                DialogUtils.ShowSimpleDialog(getActivity(), getString(com.lantara.android.shared.R.string.error_telephone_message), phone);
            }
        }
    }

    // let the polling start at a fast interval (when the ride is less than 30 minutes away)
    private void startFastTimer() {
        if (isSlowTimerRunning && mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isSlowTimerRunning = false;
        }

        // The 5000 ms run with 1000 ms ticks does nothing on each tick; onFinish refreshes the
        // ride and restarts the same timer, so it repeats every 5 seconds until it is cancelled.
        mCountDownTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                //Do nothing, but must be implemented
            }

            public void onFinish() {
                doRefreshRide(false);
                this.start();
            }
        };
        isFastTimerRunning = true;
        mCountDownTimer.start();
    }

    // let the polling start at a slow interval (more than 60 minutes away)
    private void startSlowTimer() {
        if (isFastTimerRunning && mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isFastTimerRunning = false;
        }

        // Same self-restarting pattern as the fast timer, but with a 10 second period.
        mCountDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                //Do nothing, but must be implemented
            }

            public void onFinish() {
                doRefreshRide(false);
                this.start();
            }
        };
        isSlowTimerRunning = true;
        mCountDownTimer.start();
    }

    // display the ride information on the map
    private void updateMap() {
        // Drawing needs a ride, a ready map and a visible fragment.
        if ((mRide != null) && (mMap != null) && isVisible()) {
            getLatLngs();

            // Before the ride starts, the camera frames the rider, the driver and the pickup point
            // together.
            if (!mRide.getStatus().equals(Ride.RideStatus.InProgress.getValue())) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                if (mCurrentLoc != null) {
                    boundsBuilder.include(mCurrentLoc);
                }
                if (mDriverLoc != null) {
                    boundsBuilder.include(mDriverLoc);
                    setDriverMarker();
                }
                if (mStartLoc != null) {
                    boundsBuilder.include(mStartLoc);
                    setStartMarker();
                }

                // The bounds are built only when at least one point was included, because an empty
                // LatLngBounds.Builder cannot be built.
                if (mCurrentLoc != null || mDriverLoc != null || mStartLoc != null) {
                    // The 100 dp padding is converted to pixels for the screen; at a density of
                    // 2.0 that is 200 px on each side.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
                }
            } else {
                // Once the ride is in progress the pickup marker is removed and the camera centers
                // at zoom 16 on the rider, or on the driver when the rider's location is unknown.
                if (mStartMarker != null) {
                    mStartMarker.remove();
                }
                setDriverMarker();
                if (mCurrentLoc != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLoc, 16.0f));
                } else if (mDriverLoc != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDriverLoc, 16.0f));
                }
            }
        }
    }

    //converts a string representing seconds, into the number of minutes
    private String convertSecondsToMinutes(String result) {
        // Any value of 120 seconds or less shows as 1 minute; above that toMinutes truncates, so
        // 125 and 179 seconds give 2, and 185 gives 3.
        int totalArrivalSeconds = Integer.parseInt(result);
        int minutes = 1;
        if (totalArrivalSeconds > 120) {
            minutes = (int) TimeUnit.SECONDS.toMinutes(totalArrivalSeconds);
        }
        // The plurals resource picks the wording for the count, and the count is also passed as
        // the format argument.
        return getResources().getQuantityString(com.lantara.android.shared.R.plurals.numMinutes, minutes, minutes);
    }

    //endregion

}

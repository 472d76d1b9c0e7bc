/*
 * Base activity for ride screens that gets the device location before anything else. On creation
 * it checks the device location settings, then the fine-location permission. Only when both pass
 * does it fetch the last known location and start periodic updates, storing each fix in mLatLng
 * and through LocationUtils. A settings-resolution result comes back through onActivityResult and
 * a permission answer through onRequestPermissionsResult; each re-enters the same chain. It also
 * turns a ride whose status is cancelled or no-show into a dialog that sends the user back to
 * MainActivity on a fresh task.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lantara.android.sdk.model.Cancellation;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.location.FusedLocationProvider;
import com.lantara.android.shared.location.LocationSettingsManager;
import com.lantara.android.shared.util.LocationUtils;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.model.LatLng;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class BaseRideActivity extends BaseActivity {
    private final static String DIALOG_ERROR = "dialog_error";
    private final static String DIALOG_LOCATION_PERMISSION = "location_permission";
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final int REQUEST_PLAY_SERVICE_ERROR = 1002;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String STATE_RESOLVING_LOCATION = "resolving_location";
    private static final String TAG = "BaseRideActivity";
    public final static String DIALOG_FINISH = "finish";

    /**
     * Written in onSaveInstanceState and read back by getValuesFromBundle, so both values survive
     * recreation of the activity.
     */
    private boolean mResolvingError = false;
    private boolean mResolvingLocation = false;
    private static final int REQUEST_CHECK_SETTINGS = 1003;

    /**
     * 10000 ms is ten seconds and 2000 ms is two seconds.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
    private static final int REQUEST_CODE_LOCATION = 2;
    /**
     * Raised while a permission request or its rationale dialog is pending, so
     * verifyLocationPermission does not start a second request, and cleared in
     * onRequestPermissionsResult. Unlike the two flags above, it is not put in the bundle.
     */
    private boolean mResolvingPermissionError = false;
    private FusedLocationProvider fusedLocationProvider;
    private LocationSettingsManager locationSettingsManager;

    /**
     * Stays null until the last-location lookup or a location update delivers a fix.
     */
    protected LatLng mLatLng = null;
    protected RiderRide m_currentRide;
    /**
     * Static, so every onCreate overwrites it with the application-wide instance, and it can be
     * reached without an activity reference.
     */
    public static LocalBroadcastManager sBroadcastManager;
    protected NotificationManager m_notificationManager;

    private LocationSettingsRequest mLocationSettingsRequest;
    private PendingResult<LocationSettingsResult> mPendingResult;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        sBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        getValuesFromBundle(bundle);

        // The settings manager is built from the provider's own location request, so the settings
        // check and the updates share that request object.
        fusedLocationProvider = new FusedLocationProvider(this);
        locationSettingsManager = new LocationSettingsManager(this, fusedLocationProvider.getLocationRequest());

        checkLocationSettings();
    }

    /**
     * On true the permission check follows. On false this callback does nothing further.
     */
    private void checkLocationSettings() {
        locationSettingsManager.checkLocationSettings(this, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean result) {
                if (result) {
                    verifyLocationPermission();
                }
                return Unit.INSTANCE;
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();

        // Stops updates by passing the same callback object that initializeLocation registered.
        fusedLocationProvider.cancelUpdates(locationUpdateRequest);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        bundle.putBoolean(STATE_RESOLVING_LOCATION, mResolvingLocation);
    }

    private void getValuesFromBundle(Bundle bundle) {
        if (bundle != null)
        {
            mResolvingError = bundle.getBoolean(STATE_RESOLVING_ERROR, false);

            mResolvingLocation = bundle.getBoolean(STATE_RESOLVING_LOCATION, false);
        }
    }


    /**
     * Clearing the task while starting a new one leaves MainActivity as the only activity, then
     * this one finishes. Called on MainActivity itself, it does nothing.
     */
    public void sendToMain() {
        if (!(this instanceof MainActivity)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns false after showing a closing dialog when the ride is cancelled or a no-show, and
     * true otherwise, including when the status is null. Example: a Cancelled ride with a null
     * Cancellation or an empty reason shows the generic cancelled message, while a reason with
     * text shows that text.
     */
    public boolean checkRideStatus(Ride ride)
    {
        String rideStatus = ride.getStatus();

        if (rideStatus != null) {
            if (rideStatus.equals(Ride.RideStatus.Cancelled.getValue())) {
                String message;

                if (hasCancellationReason(ride.getCancellation())){
                    message = ride.getCancellation().getReason();
                } else {
                    message = getString(R.string.ride_cancelled_message);
                }

                finishRide(getString(R.string.ride_cancelled_title), message);
                return false;
            } else if (rideStatus.equals(Ride.RideStatus.NoShow.getValue())) {
                finishRide(getString(com.lantara.android.shared.R.string.ride_not_available), getString(R.string.ride_reported_text));
                return false;
            }

        }

        return true;
    }

    private boolean hasCancellationReason(Cancellation cancellation) {
        return cancellation != null && (!TextUtils.isEmpty(cancellation.getReason()));
    }

    /**
     * Skipped while the activity is finishing, so no dialog opens on a closing window. Pressing OK
     * and dismissing with back both lead to sendToMain, so the dialog never leaves the user on
     * this screen.
     */
    private void finishRide(String title, String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(com.lantara.android.shared.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            sendToMain();
                        } })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            sendToMain();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location settings request is handled here. Any result other than OK re-runs the
        // settings check.
        if (requestCode == LocationSettingsManager.REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    initializeLocation();
                    break;
                default:
                    // The user was asked to change settings, but chose not to
                    checkLocationSettings();
                    break;
            }
        }
    }

    /**
     * Assigns mLatLng and persists the same value in one expression, so the field and the stored
     * value match after each update.
     */
    public void onLocationUpdated(Double latitude, Double longitude) {
        LocationUtils.setLastLatLng(this, mLatLng = new LatLng(latitude, longitude));
    }

    /**
     * A granted permission goes straight to initializeLocation. Otherwise a request starts only if
     * none is already pending.
     */
    private void verifyLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            initializeLocation();
        } else if (!mResolvingPermissionError){
            requestLocationPermission();
        }
    }

    /**
     * Kept in a field so onPause can cancel with the same object that requestUpdates received.
     */
    private Function2<Double, Double, Unit> locationUpdateRequest = new Function2<Double, Double, Unit>() {
        @Override
        public Unit invoke(Double latitude, Double longitude) {
            onLocationUpdated(latitude, longitude);
            return Unit.INSTANCE;
        }
    };

    /**
     * The one-shot last location fills mLatLng early if the provider has one. A null result is
     * ignored, and the periodic updates then supply the position.
     */
    private void initializeLocation() {
        fusedLocationProvider.getLastLocation(new Function1<Location, Unit>() {
            @Override
            public Unit invoke(Location location) {
                if (location != null) {
                    mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    LocationUtils.setLastLatLng(BaseRideActivity.this, mLatLng);
                }
                return Unit.INSTANCE;
            }
        });

        fusedLocationProvider.requestUpdates(locationUpdateRequest);
    }


    /**
     * The flag is raised before either branch so a repeat verifyLocationPermission call waits for
     * the answer. When a rationale is due, a dialog explains it first, and both OK and cancel lead
     * to the same system request; otherwise the request is made at once.
     */
    private void requestLocationPermission() {
        mResolvingPermissionError = true;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(this)
                    .setTitle(com.lantara.android.shared.R.string.dr_permission_location_title)
                    .setMessage(com.lantara.android.shared.R.string.dr_permission_location_message)
                    .setPositiveButton(com.lantara.android.shared.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showLocationPermissionDialog();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showLocationPermissionDialog();
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    private void showLocationPermissionDialog() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared for any request code so a later permission check can ask again.
        mResolvingPermissionError = false;
        switch (requestCode) {
            // Only one permission is requested, so a grant has exactly one entry. A denial shows a
            // toast and leaves location off until the chain runs again.
            case REQUEST_CODE_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeLocation();
                } else {
                    Toast.makeText(this,
                            getString(com.lantara.android.shared.R.string.dr_permission_location_denied),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

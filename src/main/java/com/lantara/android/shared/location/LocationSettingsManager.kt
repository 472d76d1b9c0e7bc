/*
 * Decides whether location is on by asking the platform LocationManager whether the GPS or the
 * network provider is enabled. When a provider is on, the check answers synchronously. Otherwise
 * it launches the system location settings screen and answers false right away, so the activity
 * must check again from onActivityResult.
 */
package com.lantara.android.shared.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.location.LocationRequest

/**
 * Checks that the device's location settings can serve [locationRequest]: the GPS or the network
 * provider must be on. When neither is, the user is sent to the location settings screen, whose
 * result comes back to the activity's onActivityResult with [REQUEST_CHECK_SETTINGS].
 */
class LocationSettingsManager(activity: Activity, private val locationRequest: LocationRequest) {

    private val locationManager =
        activity.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Calls back with true when location is on. Otherwise starts the settings screen from
     * activity and calls back with false; the activity learns the outcome from the result.
     */
    fun checkLocationSettings(activity: Activity, callback: (Boolean) -> Unit) {
        // Either provider is enough: with only network location enabled, location counts as on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            callback(true)
            return
        }
        activity.startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS
        )
        // False is reported at once, before the user has even reached the settings screen.
        callback(false)
    }

    companion object {
        /**
         * Activities compare this request code in onActivityResult, so it must not clash with
         * their other request codes.
         */
        const val REQUEST_CHECK_SETTINGS = 1
    }
}

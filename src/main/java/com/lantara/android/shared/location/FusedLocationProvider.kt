/*
 * Delivers the device position to a screen through the platform LocationManager. requestUpdates
 * registers one LocationListener per callback on each available provider and keeps it in
 * listeners; cancelUpdates removes that listener and unregisters it. getLastLocation picks the
 * newest cached fix among the providers. Every method goes through providers(), so GPS and network
 * are used only where the device has them. Of locationRequest's rates, only the fastest interval
 * reaches the platform here, as the minimum time between updates.
 */
package com.lantara.android.shared.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationRequest

/**
 * The rider's position for a screen. Fixes come from the platform LocationManager's GPS and
 * network providers; [locationRequest] describes the update rate, and is the request the
 * settings check is made for. Callers must hold the location permission before asking for
 * locations.
 */
class FusedLocationProvider(activity: Activity) {

    /**
     * Taken from the application context, so this object keeps no reference to the activity.
     */
    private val locationManager =
        activity.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** One platform listener per callback, so the same callback instance cancels its updates. */
    private val listeners = HashMap<(Double, Double) -> Unit, LocationListener>()

    /**
     * Public so the same request can be handed to a settings check. It asks for high accuracy,
     * with a 10 s interval and a 2 s fastest interval.
     */
    val locationRequest: LocationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
        .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)

    /**
     * Calls back with latitude and longitude on the main thread for each new fix, at most once
     * per fastest interval per provider, until [cancelUpdates] gets the same callback. A callback
     * already registered is not registered twice.
     */
    @SuppressLint("MissingPermission")
    fun requestUpdates(callback: (Double, Double) -> Unit) {
        // Callbacks are matched with equals, which for a Kotlin lambda is identity. The caller
        // must therefore keep and reuse the same function instance, both to avoid a second
        // registration and to cancel later.
        if (listeners.containsKey(callback)) {
            return
        }
        val listener = LocationListener { location -> callback(location.latitude, location.longitude) }
        // Stored before registering, so cancelUpdates can find the listener even while providers
        // are still being registered.
        listeners[callback] = listener
        // providers() checks only that a provider exists, not that it is enabled. minTime is the
        // fastest interval (2000 ms) and minDistance is 0, so only time throttles the updates.
        for (provider in providers()) {
            locationManager.requestLocationUpdates(
                provider, locationRequest.fastestInterval, 0f, listener, Looper.getMainLooper()
            )
        }
    }

    fun cancelUpdates(callback: (Double, Double) -> Unit) {
        // One removeUpdates call unregisters the listener from every provider; an unknown callback
        // does nothing.
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }

    /**
     * Calls back at once with the newest last known fix of the providers, or null when none has
     * one.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(callback: (Location?) -> Unit) {
        var newest: Location? = null
        for (provider in providers()) {
            val location = locationManager.getLastKnownLocation(provider)
            // Strictly newer wins: a GPS fix at time 1000 and a network fix at time 5000 give the
            // network fix, and on equal times the first provider's fix is kept.
            if (location != null && (newest == null || location.time > newest.time)) {
                newest = location
            }
        }
        // Runs synchronously, so the callback fires before this method returns.
        callback(newest)
    }

    private fun providers(): List<String> {
        val all = locationManager.allProviders
        // GPS is listed first, so on equal times getLastLocation keeps the GPS fix.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in all }
    }

    companion object {
        /**
         * This value feeds only locationRequest's interval; the updates here are throttled by the
         * fastest interval.
         */
        const val UPDATE_INTERVAL_IN_MILLISECONDS = 10000L
        const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 2000L
    }
}

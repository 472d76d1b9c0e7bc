/*
 * Sends every analytics call on to each registered service, in the order the services were added,
 * through one shared instance. Services are registered with addAnalyticsService, and initialize
 * must come after registration, because a service added later never receives its setup call. With
 * no services registered, every call does nothing. Default event properties carry only the ride
 * ID.
 */
package com.lantara.android.shared.analytics

import android.content.Context
import android.util.Log
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.Ride
import com.lantara.android.sdk.model.User
import com.lantara.android.shared.R

class AnalyticsHelper private constructor() : AnalyticsContract {
    /**
     * Duplicates are allowed, so a service added twice receives every call twice.
     */
    private val analyticsServices: MutableList<AnalyticsContract> = ArrayList()

    fun addAnalyticsService(analyticsService: AnalyticsContract) {
        analyticsServices.add(analyticsService)
    }

    fun getDefaultProperties(context: Context, ride: Ride?): Map<String, Any> {
        // A null ride still produces the key, mapped to an empty-string ID.
        return getDefaultProperties(context, if (ride == null) "" else ride.id)
    }

    override fun initialize(context: Context) {
        for (analyticsService in analyticsServices) {
            analyticsService.initialize(context)
        }
    }

    override fun setGroup(context: Context, company: Company) {
        for (analyticsService in analyticsServices) {
            analyticsService.setGroup(context, company);
        }
    }

    override fun setUser(context: Context, user: User) {
        for (analyticsService in analyticsServices) {
            analyticsService.setUser(context, user)
        }
    }

    override fun track(context: Context, event: String) {
        for (analyticsService in analyticsServices) {
            analyticsService.track(context, event)
        }
    }

    fun getDefaultProperties(context: Context, rideID: String): Map<String, Any> {
        // Returns a new map with one entry, whose key is read from a string resource of the given
        // context.
        val defaultProperties: MutableMap<String, Any> = HashMap()
        defaultProperties[context.getString(R.string.analytics_key_rideID)] = rideID
        return defaultProperties
    }

    override fun track(context: Context, event: String, eventProperties: Map<String, *>) {
        for (analyticsService in analyticsServices) {
            analyticsService.track(context, event, eventProperties)
        }
    }

    companion object {
        /**
         * Created when the companion is first used; the private constructor makes this the only
         * instance.
         */
        val instance = AnalyticsHelper()
    }

    init {
        Log.d("sup", "init")
    }
}

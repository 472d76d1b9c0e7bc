/*
 * Sends analytics calls on to Firebase Analytics. initialize must run first, because every other
 * method uses the lateinit Firebase handle and throws UninitializedPropertyAccessException before
 * it is set. Event names are lowercased and their spaces are replaced with underscores. Event
 * properties are copied into a Bundle that accepts only a few primitive types.
 */
package com.lantara.android.shared.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.User
import com.lantara.android.shared.R
import java.util.Locale

class FirebaseAnalytics : AnalyticsContract {
    private lateinit var firebaseAnalytics: com.google.firebase.analytics.FirebaseAnalytics

    @Suppress("UNCHECKED_CAST")
    private fun <V> toBundle(
        map: Map<String, V>,
        bundle: Bundle
    ): Bundle {
        for (entry in map.entries) {
            val key = entry.key
            // Each value is matched by its runtime type. A Long, a null or any other unlisted type
            // reaches the throwing branch, which aborts the whole event before anything is logged.
            when (val value = entry.value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                else -> throw IllegalArgumentException("$value is of a type that is not currently supported")
            }
        }
        // Returns the same bundle that was passed in, now filled.
        return bundle
    }

    @SuppressLint("MissingPermission")
    override fun initialize(context: Context) {
        firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
    }

    override fun setGroup(context: Context, company: Company) {
        firebaseAnalytics.setUserProperty(
            context.getString(R.string.analytics_key_group_id),
            company.id
        )
    }

    override fun setUser(context: Context, user: User) {
        // The ID is set first, then each profile field is set as its own user property, keyed by a
        // string resource.
        firebaseAnalytics.setUserId(user.id)
        firebaseAnalytics.setUserProperty(
            context.getString(R.string.analytics_key_first_name),
            user.firstName
        )
        firebaseAnalytics.setUserProperty(
            context.getString(R.string.analytics_key_last_name),
            user.lastName
        )
        firebaseAnalytics.setUserProperty(
            context.getString(R.string.analytics_key_email),
            user.email
        )
        firebaseAnalytics.setUserProperty(
            context.getString(R.string.analytics_key_phone),
            user.phone
        )
    }

    override fun track(context: Context, event: String) {
        // Passing null logs the event with no parameters.
        firebaseAnalytics.logEvent(snakeIfyEventName(event), null)
    }

    override fun track(
        context: Context,
        event: String,
        eventProperties: Map<String, *>
    ) {
        firebaseAnalytics.logEvent(
            snakeIfyEventName(event),
            toBundle(eventProperties, Bundle())
        )
    }

    private fun snakeIfyEventName(event: String): String =
        TextUtils.join("_", event.lowercase(Locale.US).split(" "))
}

/*
 * Each analytics service is set up once per context, receives the company as its group and the
 * signed-in user as its identity, and tracks named events with or without a property map whose
 * values may be of any type.
 */
package com.lantara.android.shared.analytics

import android.content.Context
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.User

/**
 * What every analytics service offers: AnalyticsHelper forwards each call to the services
 * registered with it.
 */
interface AnalyticsContract {
    fun initialize(context: Context)

    fun setGroup(context: Context, company: Company)

    fun setUser(context: Context, user: User)

    fun track(context: Context, event: String)

    fun track(context: Context, event: String, eventProperties: Map<String, *>)
}

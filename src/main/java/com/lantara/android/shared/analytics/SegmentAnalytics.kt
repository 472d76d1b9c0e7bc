/*
 * Sends analytics calls on to Segment. initialize builds a client with the Branch integration and
 * lifecycle tracking, then installs it as the singleton that the other methods reach through
 * Analytics.with. Each of those methods first checks isAnalyticsEnabled and silently drops the
 * call when it fails. initialize itself skips that check.
 */
package com.lantara.android.shared.analytics

import android.content.Context
import android.text.TextUtils
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.User
import com.lantara.android.shared.R
import com.lantara.android.shared.util.PackageUtils
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.segment.analytics.android.integrations.branch.BranchIntegration

class SegmentAnalytics(val apiKey: String) :
    AnalyticsContract {
    override fun initialize(context: Context) {
        // The client is built with the constructor's apiKey, while the enabled check reads a
        // separate string resource.
        val analytics = Analytics.Builder(context, apiKey)
            .use(BranchIntegration.FACTORY)
            .trackApplicationLifecycleEvents()
            .build();
        Analytics.setSingletonInstance(analytics)
    }

    override fun setGroup(context: Context, company: Company) {
        if (!isAnalyticsEnabled(context)) {
            return
        }
        Analytics.with(context).group(company.id);
    }

    override fun setUser(context: Context, user: User) {
        if (!isAnalyticsEnabled(context)) {
            return
        }
        // The trailing null passes no extra options with the identify call.
        Analytics.with(context).identify(
            user.id,
            Traits()
                .putFirstName(user.firstName)
                .putLastName(user.lastName)
                .putEmail(user.email)
                .putPhone(user.phone), null
        );
    }

    override fun track(context: Context, event: String) {
        if (!isAnalyticsEnabled(context)) {
            return
        }
        Analytics.with(context).track(event);
    }

    override fun track(
        context: Context,
        event: String,
        eventProperties: Map<String, *>
    ) {
        if (!isAnalyticsEnabled(context)) {
            return
        }
        val segmentProperties = Properties()
        // Entries are copied one by one without type checks, so values reach Segment without
        // conversion, unlike the Firebase bundle path.
        for ((key, value) in eventProperties) {
            segmentProperties.put(key, value)
        }
        Analytics.with(context).track(event, segmentProperties);
    }

    private fun isAnalyticsEnabled(context: Context): Boolean {
        // Calls are enabled only when PackageUtils.isDev rejects the package name and the
        // segment_apikey resource is non-empty; failing either condition disables them.
        return !PackageUtils.isDev(context.packageName)
                && !TextUtils.isEmpty(context.getString(R.string.segment_apikey))
    }
}

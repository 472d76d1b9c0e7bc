/*
 * Process-wide setup: configures the request layer, optional analytics, deep links, the
 * third-party driver SDK, notification channels and crash reporting. It then registers itself for
 * activity lifecycle events and fetches the app config. The lifecycle callbacks update shared
 * state in ActivityUtils that counts started activities and tracks whether the chat screen is
 * showing. The fetched config is cached in AppConfigHelper, where SignupActivity reads the terms
 * and privacy URLs.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.analytics.FirebaseAnalytics;
import com.lantara.android.shared.analytics.SegmentAnalytics;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.DeepLinkUtils;
import com.lantara.android.shared.util.PackageUtils;
import com.lantara.android.template.lyft.DRLyftSDK;
import com.lantara.android.template.utils.FeatureUtils;
import com.lantara.android.template.utils.NotificationChannelsHelper;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class TemplateApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();

        boolean isDev = PackageUtils.isDev(getPackageName());

        // RequestHelper is initialized before doGetAppConfig or any activity builds requests
        // through RequestHelper.getInstance.
        RequestHelper.initialize(this, getString(R.string.api_key), isDev);

        // Builds judged as dev by their package name get no analytics services. Services are added
        // before helper.initialize is called.
        if (!isDev) {
            AnalyticsHelper helper = AnalyticsHelper.Companion.getInstance();
            helper.addAnalyticsService(new FirebaseAnalytics());

            if (getResources().getBoolean(R.bool.segment_enabled)) {
                String segmentKey = getString(R.string.segment_apikey);
                helper.addAnalyticsService(new SegmentAnalytics(segmentKey));
            }

            helper.initialize(this);
        }

        if (getResources().getBoolean(R.bool.branch_enabled)) {
            DeepLinkUtils.initialize(this);
        }

        // The Lyft SDK is set up only when the feature check allows third-party drivers.
        if (FeatureUtils.shouldShowThirdPartyDrivers(this)) {
            DRLyftSDK.initialize(getString(R.string.lyft_client_id),
                getString(R.string.lyft_client_secret));
        }

        NotificationChannelsHelper.Companion.createNotificationChannels(this);

        setupCrashReporting();

        // Registered during onCreate, so the start and stop counting covers activities from the
        // first one onward.
        registerActivityLifecycleCallbacks(this);

        doGetAppConfig();
    }

    private void setupCrashReporting() {
        // disabled(false) keeps crash reporting on in every build, dev builds included, unlike
        // analytics.
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityUtils.incrementOpenActivities();
    }

    /**
     * The chat flag is set on resume and cleared on stop. The open-activity counter goes up on
     * each start and down on each stop.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof ChatActivity) {
            ActivityUtils.setInChat(true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // On stop the chat flag is cleared before the counter is decremented.
        if (activity instanceof ChatActivity) {
            ActivityUtils.setInChat(false);
        }
        ActivityUtils.decrementOpenActivities();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * The request has no tag, so the cancelAll in SignupActivity.onStop does not cancel it.
     */
    private void doGetAppConfig() {
        VolleyHelper.getInstance(this).addToRequestQueue(RequestHelper.getInstance(this).
            BuildGetAppConfigRequest(new Response.Listener<List<AppConfig>>() {
                @Override
                public void onResponse(List<AppConfig> response) {
                    // Only the first config in the list is cached; a null or empty list leaves
                    // whatever AppConfigHelper already held.
                    if (response != null && response.size() > 0) {
                        AppConfigHelper.setAppConfig(response.get(0));
                    }
                }
            }, new Response.ErrorListener() {
                // On failure nothing is stored, so the link handlers in SignupActivity fall back
                // to the resource URLs unless a config was stored earlier.
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are ignored
                }
            }));
    }
}

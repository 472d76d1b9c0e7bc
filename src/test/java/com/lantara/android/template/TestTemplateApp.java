/*
 * Prepares every Robolectric run of the full app. All resets and provider starts happen before
 * TemplateApp's own onCreate, so its start-up finds fresh state. The steps reach private library
 * fields and methods through reflection. If any of them is missing, or the package info cannot be
 * read, onCreate throws an IllegalStateException and the app never starts. TestServer is started
 * last, just before super.onCreate.
 */
package com.lantara.android.template;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.SystemClock;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.FirebaseApp;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.testsupport.TestServer;
import com.segment.analytics.Analytics;

import io.branch.referral.Branch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app under Robolectric, which takes this class in place of the manifest's TemplateApp by its
 * name. It does what a device does before the app starts: grants the manifest's normal
 * permissions (Segment's client checks INTERNET as it starts), runs the clock at the real time
 * (the replacement server's clock) and starts the manifest's providers in their init order
 * (Robolectric starts none): Firebase's, lifecycle-process's and the FileProvider. It forgets
 * what an earlier test's app left in this JVM (a device starts the app once per process): the
 * login SessionUtils and UserUtils keep, the analytics services, the Segment client, the Branch
 * instance, the Firebase app, the FileProvider's paths (kept for its authority) and the process
 * lifecycle (its state, its observers, its start-up). Then it points the app, and Branch's API,
 * at the replacement API server (TestServer) and starts it.
 */
public class TestTemplateApp extends TemplateApp {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE);
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        SessionUtils.invalidateAuthData(this);
        UserUtils.invalidateUser(this);
        try {
            // Empties the helper's list of analytics services, so an earlier test's services are
            // not kept beside those the new start-up registers.
            Field services = AnalyticsHelper.class.getDeclaredField("analyticsServices");
            services.setAccessible(true);
            ((List<?>) services.get(AnalyticsHelper.Companion.getInstance())).clear();
            // Segment keeps its client tags and its singleton in static fields. Clearing both lets
            // the new start-up build and install a client again in this JVM.
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            // shutDown is private and static, so it is invoked reflectively on null.
            Method shutDown = Branch.class.getDeclaredMethod("shutDown");
            shutDown.setAccessible(true);
            shutDown.invoke(null);
            LifecycleOwner process = ProcessLifecycleOwner.get();
            // A new registry drops the old observers. Zero counters and both sent flags set to
            // true describe a process with no started activity, so the first activity start
            // dispatches ON_START again.
            Object[][] fresh = {{"mRegistry", new LifecycleRegistry(process)}, {"mStartedCounter", 0},
                    {"mResumedCounter", 0}, {"mPauseSent", true}, {"mStopSent", true}};
            for (Object[] value : fresh) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField((String) value[0]);
                field.setAccessible(true);
                field.set(process, value[1]);
            }
            // With sInitialized back at false, LifecycleDispatcher's init can run again instead of
            // returning early.
            Field dispatcher = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
            dispatcher.setAccessible(true);
            ((AtomicBoolean) dispatcher.get(null)).set(false);
            FirebaseApp.clearInstancesForTest();
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            // Providers come from the package's own manifest entries, fetched with their
            // meta-data, which is where FileProvider reads its paths.
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            // Providers are sorted by descending initOrder, the order a device uses: a provider
            // with initOrder 100 is attached before one with 0.
            Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            // attachInfo on a new instance also runs the provider's onCreate, which is how each
            // provider starts.
            for (ProviderInfo provider : providers) {
                ((ContentProvider) Class.forName(provider.name).getDeclaredConstructor().newInstance()).attachInfo(this, provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // TestServer.start() returns the server's base URL. Branch's API path is set from it
        // before TemplateApp's start-up runs.
        Branch.setAPIUrl(TestServer.start() + "/branch/");
        super.onCreate();
    }
}

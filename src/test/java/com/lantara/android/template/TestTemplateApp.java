package com.lantara.android.template;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;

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
import java.util.List;

/**
 * The app under Robolectric, which takes this class in place of the manifest's TemplateApp by its
 * name. It does what a device does before the app starts: grants the manifest's normal
 * permissions (Segment's client checks INTERNET as it starts), runs the clock at the real time
 * (the replacement server's clock) and starts Firebase as the manifest's FirebaseInitProvider
 * does (Robolectric starts no manifest providers). It forgets what an earlier test's app left in
 * this JVM (a device starts the app once per process): the login SessionUtils and UserUtils keep,
 * the analytics services, the Segment client, the Branch instance and the Firebase app. Then it
 * points the app, and Branch's API, at the replacement API server (TestServer) and starts it.
 */
public class TestTemplateApp extends TemplateApp {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE);
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        SessionUtils.invalidateAuthData(this);
        UserUtils.invalidateUser(this);
        try {
            Field services = AnalyticsHelper.class.getDeclaredField("analyticsServices");
            services.setAccessible(true);
            ((List<?>) services.get(AnalyticsHelper.Companion.getInstance())).clear();
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Method shutDown = Branch.class.getDeclaredMethod("shutDown");
            shutDown.setAccessible(true);
            shutDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        Branch.setAPIUrl(TestServer.start() + "/branch/");
        super.onCreate();
    }
}

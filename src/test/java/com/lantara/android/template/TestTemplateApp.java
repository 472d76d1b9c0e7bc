package com.lantara.android.template;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.firebase.FirebaseApp;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.testsupport.TestServer;
import com.segment.analytics.Analytics;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The app under Robolectric, which takes this class in place of the manifest's TemplateApp by its
 * name. It only grants the permissions Android grants at install time for the manifest's normal
 * permissions (Segment's client checks INTERNET as it starts), starts Firebase as the manifest's
 * FirebaseInitProvider does on a device (Robolectric starts no manifest providers), and forgets the
 * analytics services, Segment client and Firebase app an earlier test's app made in this JVM (a device starts the app
 * once per process); then points the app at the replacement API server (TestServer) and starts it.
 */
public class TestTemplateApp extends TemplateApp {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE);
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        TestServer.start();
        super.onCreate();
    }
}

/*
 * Runs FusedLocationProvider and LocationSettingsManager against Robolectric's shadow location
 * manager, with fine location granted before each test. Each test sets which providers are on and
 * feeds fixes through setLastKnownLocation and simulateLocation. The main looper is idled so that
 * delivered updates run before the assertions. Kotlin callbacks are written as Java lambdas that
 * return Unit.INSTANCE.
 */
package com.lantara.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.lantara.android.shared.location.FusedLocationProvider;
import com.lantara.android.shared.location.LocationSettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** The ride screens' location: the settings check and the fixes from the location manager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class LocationTest {

    private Activity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted before any provider is built, so location requests are made as they would be for
        // an app holding the permission.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a fix with the given provider, place and wall-clock time. The elapsed-realtime stamp
     * is always the current one, so fixes built together differ only by setTime.
     */
    private static Location fix(String provider, double lat, double lon, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void settingsPassWithAProviderOnAndOtherwiseOpenTheSettingsWithRequestCode1() {
        FusedLocationProvider provider = new FusedLocationProvider(activity);
        LocationSettingsManager manager = new LocationSettingsManager(activity, provider.getLocationRequest());
        List<Boolean> answers = new ArrayList<>();

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With only the network provider on, the check passes: no settings screen is started and
        // true is recorded.
        manager.checkLocationSettings(activity, ok -> { answers.add(ok); return Unit.INSTANCE; });
        ShadowActivity shadowActivity = shadowOf(activity);
        assertNull(shadowActivity.getNextStartedActivityForResult());

        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, the check starts the location source settings for a result with
        // request code 1 and records false.
        manager.checkLocationSettings(activity, ok -> { answers.add(ok); return Unit.INSTANCE; });
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(1, started.requestCode);
        // Two answers in this order also show that each check called its callback exactly once.
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void fixesReachTheCallbackUntilItIsCancelled() {
        FusedLocationProvider provider = new FusedLocationProvider(activity);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        List<Location> last = new ArrayList<>();
        provider.getLastLocation(location -> { last.add(location); return Unit.INSTANCE; });
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 25.1, -77.3, 2000));
        // The network fix has time 2000 and the GPS fix 1000, so the network fix at latitude 25.1
        // is the one returned, even though GPS is set last.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 25.0, -77.0, 1000));
        provider.getLastLocation(location -> { last.add(location); return Unit.INSTANCE; });
        assertNull(last.get(0)); // no fix yet
        assertEquals(25.1, last.get(1).getLatitude(), 0); // the newer of the two

        List<double[]> updates = new ArrayList<>();
        Function2<Double, Double, Unit> callback = (lat, lon) -> { updates.add(new double[] {lat, lon}); return Unit.INSTANCE; };
        // The callback receives latitude and then longitude, so index 1 below is the longitude.
        provider.requestUpdates(callback);
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 25.05, -77.35, 3000));
        // Idled so that any callback posted to the main looper runs before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, updates.size());
        assertEquals(-77.35, updates.get(0)[1], 0);

        // Cancelling with the same callback instance removes its GPS request, as checked below,
        // and the later fix adds no update.
        provider.cancelUpdates(callback);
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 25.06, -77.36, 20000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, updates.size());
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}

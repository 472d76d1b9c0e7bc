/*
 * Runs shared utilities and the header/footer adapter under Robolectric with a bare Application,
 * one rule per test. Each test builds its input by hand, calls one shared method and checks the
 * result. Two tests change JVM-wide state: the default time zone, which is put back in a finally
 * block so later tests see the device zone again, and a static cached ride.
 */
package com.lantara.android.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.model.UnpaidRides;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.ImageUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.widget.LantaraHeaderFooterRecyclerViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The rules of the shared utilities and widgets the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class SharedRulesTest {

    /**
     * Builds a ride whose pricing carries the currency. A null amount leaves the ride with no
     * Transaction at all, which is the case the summary must skip.
     */
    private static Ride unpaid(String currency, Integer amount) {
        Ride ride = new Ride();
        Pricing pricing = new Pricing();
        pricing.setCurrency(currency);
        ride.setPricing(pricing);
        if (amount != null) {
            ride.setTransaction(new Transaction());
            ride.getTransaction().setAmount(amount);
        }
        return ride;
    }

    @Test
    public void unpaidRidesAreSummedPerCurrencyAndARideWithoutTransactionIsLeftOut() {
        // Three USD rides: 500 and 700 cents with transactions, and one without. The single
        // expected row counts 2 rides and totals 500 + 700 = 1200, so the ride with no transaction
        // adds to neither the count nor the total.
        List<UnpaidRides> summary = CardUtils.getUnpaidRides(Arrays.asList(
                unpaid("USD", 500), unpaid("USD", null), unpaid("USD", 700)));
        assertEquals(1, summary.size());
        assertEquals(2, summary.get(0).getCount());
        assertEquals(1200, summary.get(0).getTotal());
    }

    @Test
    public void aHeaderBoundToAnotherHolderMovesThere() {
        // Only the header path is exercised, so the item hooks are empty stubs and the raw list
        // holds no items.
        LantaraHeaderFooterRecyclerViewAdapter adapter = new LantaraHeaderFooterRecyclerViewAdapter(new ArrayList(), 0) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(View view) {
                return null;
            }

            @Override
            public void prepareItem(RecyclerView.ViewHolder holder, int position) {
            }
        };
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View header = new View(parent.getContext());
        adapter.addHeader(header);
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, LantaraHeaderFooterRecyclerViewAdapter.TYPE_HEADER);
        RecyclerView.ViewHolder second = adapter.onCreateViewHolder(parent, LantaraHeaderFooterRecyclerViewAdapter.TYPE_HEADER);
        // One header View is bound into two holders in turn. A View has at most one parent, so the
        // second bind must take it away from the first holder. The header ending up under the
        // second holder's itemView shows that it moved.
        adapter.onBindViewHolder(first, 0);
        adapter.onBindViewHolder(second, 0);
        assertSame(second.itemView, header.getParent());
    }

    @Test
    public void theCachedRideKeepsItsTimesAfterARestartOutsideUtc() throws Exception {
        // The default zone is JVM-wide, so the device's zone is kept here and restored in finally.
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Nassau"));
        try {
            RiderRide ride = new RiderRide();
            Date at = new Date(1714572300000L);
            ride.setStartTime(at);
            RideUtils.setRide(RuntimeEnvironment.getApplication(), ride);
            // Clearing the static mInstance cache makes getRide rebuild the ride from what setRide
            // stored, instead of returning the same object.
            Field cached = RideUtils.class.getDeclaredField("mInstance");
            cached.setAccessible(true);
            cached.set(null, null); // a new process has only the preferences
            // Equal Dates mean the same millisecond instant, so any zone shift while storing or
            // reading back fails here.
            assertEquals(at, RideUtils.getRide(RuntimeEnvironment.getApplication()).getStartTime());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatIsNoImageIsLeftAsItIs() throws Exception {
        // A file with a .jpg name that holds plain text. compressImageFile must return the very
        // same File object and leave its bytes unchanged.
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        byte[] text = "not a picture".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), text);
        assertSame(file, ImageUtils.compressImageFile(file));
        assertArrayEquals(text, Files.readAllBytes(file.toPath()));
    }
}

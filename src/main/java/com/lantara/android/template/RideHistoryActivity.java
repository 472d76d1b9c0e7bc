/*
 * Sets the history layout, calls setToolbarBack once creation is done, and forwards ride taps from
 * RideHistoryAdapter to the receipt screen.
 */
package com.lantara.android.template;

import android.content.Intent;
import android.os.Bundle;

import com.lantara.android.sdk.model.temp.RiderRide;
import com.google.gson.Gson;

/**
 * Hosts RideHistoryFragment, which its layout declares. A tapped ride opens its receipt.
 */
public class RideHistoryActivity extends BaseActivity implements RideHistoryAdapter.Callbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_history);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, after onCreate has set the layout.
        setToolbarBack();
    }

    /**
     * RideReceiptActivity reads the ride back from JSON and closes at once if it cannot.
     */
    @Override
    public void onRideClicked(RiderRide ride) {
        Intent intent = new Intent(this, RideReceiptActivity.class);
        // The ride is sent as a JSON string under this key, and the receiver must read the same
        // key. A plain Gson writes every non-transient field, whether or not it is exposed.
        intent.putExtra("com.lantara.android.extra.RIDE", new Gson().toJson(ride));
        startActivity(intent);
    }

}

/*
 * Lists a rider's past rides in a RecyclerView, one row per ride with driver photo and label,
 * start date, price, pickup and drop-off. updateData replaces the list, onCreateViewHolder
 * inflates a row whose ViewHolder caches its views, and onBindViewHolder fills it; a row tap is
 * passed to the Callbacks the context implements.
 */
package com.lantara.android.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An adapter for displaying ride history.
 */
public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.ViewHolder> {

    private Context mContext;
    private List<RiderRide> mRides;
    private Callbacks mCallbacks;

    /**
     * The context must implement Callbacks, else a ClassCastException naming it is thrown; Glide
     * and string lookups also use this context.
     */
    public RideHistoryAdapter(Context context) {
        mContext = context;
        mRides = new ArrayList<>();
        try {
            mCallbacks = (Callbacks) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    /**
     * A null list is ignored and the current rows stay; otherwise the rides are copied into the
     * adapter's own list and every row is redrawn.
     */
    public void updateData(List<RiderRide> rides) {
        if (rides != null) {
            mRides.clear();
            mRides.addAll(rides);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The click listener captures this ride object, so a tap reports the ride bound at that
        // moment even after the row is recycled.
        final RiderRide ride = mRides.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onRideClicked(ride);
            }
        });

        // A recycled row first drops what the last ride showed; the ride's own values follow.
        Glide.with(mContext).clear(holder.mDriverPhoto);
        holder.mDriverPhoto.setImageResource(R.drawable.ic_profile_big);
        holder.mDriverLabelView.setText("");
        holder.mDateView.setText("");
        holder.mPriceView.setText("");
        holder.mPickupView.setText("");
        holder.mDropoffView.setText("");

        // The photo is loaded only for a non-empty URL; placeholder and error both show the
        // default profile image set above.
        if (ride.getAcceptedDriver() != null
                && ride.getAcceptedDriver().getDriver() != null) {
            DriveSession driver = ride.getAcceptedDriver().getDriver();
            if (!TextUtils.isEmpty(driver.getPhoto())) {
                Glide.with(mContext)
                        .load(driver.getPhoto())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_profile_big)
                                .error(R.drawable.ic_profile_big))
                        .into(holder.mDriverPhoto);
            }
            if (!TextUtils.isEmpty(driver.getLabel())) {
                holder.mDriverLabelView.setText(driver.getLabel());
            }
        }

        // The start time is shifted by the ride's start offset, given in minutes and converted to
        // milliseconds, then shown as short date and time followed by the start time zone name.
        if (ride.getRideStartedTime() != null) {
            Date d = DateTimeUtils.convertDate(
                    ride.getRideStartedTime(),
                    DateTimeUtils.minutesToMilliseconds(ride.getStartTimeUTCOffset()));

            holder.mDateView.setText(
                    String.format(
                            "%s %s",
                            mContext.getString(
                                    R.string.dr_date_at_time,
                                    DateTimeUtils.formatShortDate(mContext, d),
                                    DateTimeUtils.formatTime(mContext, d)),
                            ride.getStartTimeZone()
                    )
            );
        }

        // The amount is formatted in the currency of the ride's pricing, so a ride with a
        // transaction needs pricing too.
        if (ride.getTransaction() != null) {
            holder.mPriceView.setText(com.lantara.android.shared.util.TextUtils.formatPriceAsString(
                    ride.getTransaction().getAmount(), ride.getPricing().getCurrency()));
        }

        if (ride.getFrom() != null) {
            holder.mPickupView.setText(ride.getFrom());
        }
        if (ride.getTo() != null) {
            // A null destination leaves the view empty; an empty one shows the
            // unspecified-destination text.
            holder.mDropoffView.setText(
                    ride.getTo().length() > 0
                            ? ride.getTo()
                            : mContext.getString(
                            com.lantara.android.shared.R.string.destination_unspecified));
        }
    }

    /**
     * Rows come from one layout regardless of view type.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_ride_history_new, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mRides.size();
    }

    /**
     * Looks up each row view once at creation so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mDriverPhoto;
        private TextView mDateView;
        private TextView mPriceView;
        private TextView mPickupView;
        private TextView mDropoffView;
        private TextView mDriverLabelView;

        public ViewHolder(View v) {
            super(v);
            mDriverPhoto = v.findViewById(R.id.dr_ride_history_driver_photo);
            mDateView = v.findViewById(R.id.dr_ride_history_date);
            mPriceView = v.findViewById(R.id.dr_ride_history_price);
            mPickupView = v.findViewById(R.id.dr_ride_history_start);
            mDropoffView = v.findViewById(R.id.dr_ride_history_end);
            mDriverLabelView = v.findViewById(R.id.dr_ride_history_driver_label);
        }
    }

    /**
     * Implemented by the context passed to the adapter.
     */
    public interface Callbacks {
        void onRideClicked(RiderRide ride);
    }
}

/*
 * Binds RiderRide items into rows that show the scheduled date and time, shifted by the ride's own
 * UTC offset, and the pickup origin, and marks one row as selected. The base adapter holds the
 * item list and row layout, and this class supplies the view holder and prepareItem. The context
 * passed in must implement Callbacks, which receives each clicked ride. Selection is kept by
 * position in selectedPosition, where -1 means none.
 */
package com.lantara.android.template;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.widget.LantaraHeaderFooterRecyclerViewAdapter;

import java.util.Date;
import java.util.List;

public class RideListAdapterNew extends LantaraHeaderFooterRecyclerViewAdapter {

    public interface Callbacks {
        void onRideClicked(RiderRide ride);
    }

    private Callbacks mCallbacks;
    private Context mContext;
    /**
     * -1 matches no row, so no row is highlighted.
     */
    private int selectedPosition = -1;

    /**
     * notifyDataSetChanged rebinds every row, so the previously selected row loses its highlight.
     */
    public void selectView(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void deselectView() {
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * The constructor fails at once with a ClassCastException if the context does not implement
     * Callbacks, rather than failing on the first click.
     */
    public RideListAdapterNew(Context context, List schedules) {
        super(schedules, R.layout.list_item_ride);
        mContext = context;
        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView date;
        private TextView from;

        public ItemViewHolder(View itemView) {
            super(itemView);

            date = itemView.findViewById(R.id.tv_ride_date);
            from = itemView.findViewById(R.id.tv_ride_from);
        }


    }

    @Override
    public void prepareItem(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // The cast assumes the list holds only RiderRide objects.
        final RiderRide ride = (RiderRide)items.get(position);

        Date originalTime = ride.getScheduledTime();
        if(originalTime != null) {
            // The ride's start-time UTC offset is converted to milliseconds and applied through
            // convertDate, so the row shows the time in the ride's start zone.
            int localOffsetMS = DateTimeUtils.minutesToMilliseconds(ride.getStartTimeUTCOffset());
            Date updatedTime = DateTimeUtils.convertDate(ride.getScheduledTime(), localOffsetMS);
            viewHolder.date.setText(String.format("%s %s",
                    DateTimeUtils.formatShortDate(mContext, updatedTime),
                    DateTimeUtils.formatTime(mContext, updatedTime)
            ));
        } else {
            // Cleared so that a recycled row doesn't keep an earlier ride's date.
            viewHolder.date.setText("");
        }

        if(ride.getFrom() != null && ride.getFrom().length() > 0) {
            viewHolder.from.setText(String.format("%s: %s",
                    mContext.getString(R.string.from), ride.getFrom()));
        } else {
            // A null or empty origin shows the label, a colon and the "not available" text.
            viewHolder.from.setText(String.format("%s %s",
                    mContext.getString(R.string.from).concat(
                            mContext.getString(com.lantara.android.shared.R.string.symbol_colon)),
                    mContext.getString(com.lantara.android.shared.R.string.na)
            ));
        }

        // The listener captures the bound position, and the callback is notified before the
        // selection moves to this row.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.onRideClicked(ride);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        // Set on every bind so that recycled rows don't carry a stale selected state.
        viewHolder.itemView.setSelected(selectedPosition == position);

    }
}

/*
 * Binds each UnpaidRides entry to a list row that shows a pluralised ride count and a total
 * formatted in that entry's currency. The adapter keeps its own list reference and serves both
 * getView and getCount from it, because the super constructor receives no items. Rows are recycled
 * through a ViewHolder kept in the row's tag.
 */
package com.lantara.android.shared.unpaidRides;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.UnpaidRides;
import com.lantara.android.shared.util.TextUtils;

import java.util.List;

public class UnpaidRidesAdapter extends ArrayAdapter<UnpaidRides> {
    private Context mContext;
    private List<UnpaidRides> mUnpaidRidesList;

    public UnpaidRidesAdapter(Context context, List<UnpaidRides> unpaidRides) {
        super(context, R.layout.dr_listitem_unpaid_ride);
        mContext = context;
        mUnpaidRidesList = unpaidRides;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        UnpaidRides unpaid = mUnpaidRidesList.get(position);
        if ( convertView == null ) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.dr_listitem_unpaid_ride, parent, false);
            holder.mCountView = convertView.findViewById(R.id.dr_unpaid_ride_count);
            holder.mAmountView = convertView.findViewById(R.id.dr_unpaid_ride_amount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // The count is passed twice: once to pick the plural form and once as the format argument.
        // For example, 1 selects the singular text and 3 selects the plural text with 3 filled in.
        holder.mCountView.setText(
            mContext.getResources().getQuantityString(R.plurals.num_rides, unpaid.getCount(),
                unpaid.getCount()));
        holder.mAmountView.setText(TextUtils.formatPriceAsString(unpaid.getTotal(),
            unpaid.getCurrency()));
        return convertView;
    }

    @Override
    public int getCount() {
        // This override is required. ArrayAdapter's own storage stays empty, so without it the
        // list would show zero rows.
        return mUnpaidRidesList.size();
    }

    public static class ViewHolder {
        private TextView mAmountView,
                         mCountView;
    }
}

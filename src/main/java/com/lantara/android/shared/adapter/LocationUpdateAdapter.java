/*
 * Renders each LocationUpdate as a list row with a formatted date and time, a success or error
 * label colored green or red, and its message. Rows are recycled, so every field is overwritten on
 * each bind, with blanks where the update has no date or message.
 */
package com.lantara.android.shared.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocationUpdate;
import com.lantara.android.shared.util.DateTimeUtils;

import java.util.Date;
import java.util.List;

public class LocationUpdateAdapter extends ArrayAdapter<LocationUpdate> {

  public LocationUpdateAdapter(Context context, List<LocationUpdate> locationUpdateList) {
    // The resource id is 0 because getView inflates its own layout and never relies on
    // ArrayAdapter's default row.
    super(context, 0, locationUpdateList);
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    LocationUpdate locationUpdate = getItem(position);
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_location_update, parent, false);
    }
    // The three views are looked up again on every call, recycled or not, since no holder is
    // cached on the row.
    TextView date = convertView.findViewById(R.id.location_update_itemview_date);
    TextView status = convertView.findViewById(R.id.location_update_itemview_status);
    TextView message = convertView.findViewById(R.id.location_update_itemview_message);
    if (locationUpdate != null) {
      // timeStamp is epoch milliseconds. A value of zero or less shows no date, so a recycled row
      // keeps none of what it last showed.
      if (locationUpdate.timeStamp > 0 ) {
        Date timeStamp = new Date(locationUpdate.timeStamp);
        date.setText(String.format("%s %s", DateTimeUtils.formatShortDate(getContext(), timeStamp), DateTimeUtils.formatTime(getContext(), timeStamp)));
      } else {
        date.setText("");
      }
      // Label and color both come from the same success flag, so a row reused from a failed update
      // turns back to green when the next update succeeded.
      status.setText(getContext().getString(locationUpdate.success ? R.string.success : R.string.error));
      status.setTextColor(ContextCompat.getColor(getContext(), locationUpdate.success ? R.color.green_500 : R.color.red_500));
      if (!TextUtils.isEmpty(locationUpdate.message)) {
        message.setText(locationUpdate.message);
      } else {
        message.setText("");
      }
    }
    return convertView;
  }
}

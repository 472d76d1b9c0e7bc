/*
 * Lays out preferred and blocked drivers as one list, with a title row before each non-empty
 * group. Positions are computed rather than stored per row: mHeaders holds a title at each header
 * position and null for each preferred row ahead of the blocked title. getItemViewType,
 * getItemCount and getUserForPosition all derive the same layout from it. updateData rebuilds that
 * index and redraws, and a tap on a driver row goes to the Callback implemented by the context.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.R;

import java.util.ArrayList;
import java.util.List;

public class DriverPreferencesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Indexed by adapter position: a string marks a header row and null marks a preferred-driver
   * row, and positions past its end are driver rows. For 2 preferred and 3 blocked it is
   * [Preferred, null, null, Blocked], so positions 4 to 6 are blocked drivers.
   */
  private List<String> mHeaders;
  private Context mContext;
  private Callback mCallback;
  private static final int TYPE_ITEM = 1;
  private static final int TYPE_HEADER = 2;
  private List<User> mPreferredDrivers;
  private List<User> mRejectedDrivers;

  /**
   * The context doubles as the click callback; a context that does not implement Callback fails
   * here with a ClassCastException naming it.
   */
  public DriverPreferencesAdapter(Context context) {
    mContext = context;
    mHeaders = new ArrayList<>();
    mPreferredDrivers = new ArrayList<>();
    mRejectedDrivers = new ArrayList<>();
    try {
      mCallback = (Callback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement Callback");
    }
  }

  /**
   * A null argument keeps the earlier list for that group, so one group can be updated alone. The
   * header index is then rebuilt from both lists.
   */
  public void updateData(List<User> preferredDrivers, List<User> rejectedDrivers) {
    if (preferredDrivers != null) {
      mPreferredDrivers = preferredDrivers;
    }
    if (rejectedDrivers != null) {
      mRejectedDrivers = rejectedDrivers;
    }

    mHeaders.clear();
    if (mPreferredDrivers.size() > 0) {
      mHeaders.add(mContext.getString(R.string.preferred_drivers));
      // Null padding is needed only when a second header follows the preferred rows; with a single
      // group, every position after 0 is a driver row anyway.
      if (mRejectedDrivers.size() > 0) {
        for (User driver : mPreferredDrivers) {
          mHeaders.add(null); //reserve positions for list items
        }
        mHeaders.add(mContext.getString(R.string.blocked_drivers));
      }
    } else if (mRejectedDrivers.size() > 0) {
      mHeaders.add(mContext.getString(R.string.blocked_drivers));
    }

    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_ITEM) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      View view = inflater.inflate(R.layout.list_item_driver_preference, parent, false);
      return new ItemViewHolder(view);
    } else {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
      return new HeaderViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof HeaderViewHolder) {
      bindHeader((HeaderViewHolder) holder, position);
    } else {
      bindItem((ItemViewHolder) holder, position);
    }
  }


  /**
   * Position 0 of a non-empty list is always a header; later positions are headers only where
   * mHeaders holds a non-null title.
   */
  private boolean isHeaderItem(int position) {
    return position < mHeaders.size() && mHeaders.get(position) != null;
  }

  /**
   * Position 0 is the first header, so driver rows start at 1. With 2 preferred and 3 blocked,
   * position 2 gives preferred index 1, and position 5 gives blocked index (5 - 1) - (2 + 1) = 1,
   * which skips the preferred rows and the second header. With no preferred drivers, blocked
   * drivers start at position 1.
   */
  private User getUserForPosition(int position) {
    if (position <= mPreferredDrivers.size()) { //preferred drivers
      return mPreferredDrivers.get(position - 1);
    }
    if (mPreferredDrivers.size() > 0) { //rejected drivers
      return mRejectedDrivers.get((position - 1) - (mPreferredDrivers.size() + 1));
    }
    return mRejectedDrivers.get(position - 1);
  }

  private void bindHeader(HeaderViewHolder holder, final int position) {
    holder.mTitleView.setText(mHeaders.get(position));
  }

  private void bindItem(ItemViewHolder holder, final int position) {
    final User driver = getUserForPosition(position);

    // The name is shown only when a first name exists. The last name is appended when present.
    if (driver.getFirstName() != null) {
      String name = driver.getLastName() != null ?
        driver.getFirstName() + " " + driver.getLastName() : driver.getFirstName();
      holder.mNameView.setText(name);
    } else {
      holder.mNameView.setText("");
    }

    // Glide shows the default profile image while loading and when the load fails.
    if (!TextUtils.isEmpty(driver.getPhoto())) {
      Glide.with(mContext)
        .load(driver.getPhoto())
        .apply(new RequestOptions()
          .placeholder(R.drawable.ic_profile_big)
          .error(R.drawable.ic_profile_big)
        )
        .into(holder.mPhotoView);
    } else {
      // A recycled row may still have a pending Glide load for an earlier driver, and clearing it
      // stops that image landing over the default one.
      Glide.with(mContext).clear(holder.mPhotoView);
      holder.mPhotoView.setImageResource(R.drawable.ic_profile_big);
    }

    // The listener is set again on every bind so it captures the driver now at this position, not
    // one from a recycled row.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DriverPreferencesAdapter.this.mCallback.onDriverClicked(driver);
      }
    });

  }

  @Override
  public int getItemViewType(int position) {
    // This case occurs only when there are no rows, since an empty mHeaders means getItemCount
    // returns 0.
    if (mHeaders.size() == 0) {
      return -1;
    }
    return isHeaderItem(position) ?
      TYPE_HEADER : TYPE_ITEM;
  }

  @Override
  public int getItemCount() {
    // Each header adds one row: add 2 when both groups have drivers and 1 when only one does. For
    // example, 2 preferred and 0 blocked gives 3 rows.
    if (mHeaders.size() > 0) {
      if (mPreferredDrivers.size() > 0 && mRejectedDrivers.size() > 0) {
        return mPreferredDrivers.size() + mRejectedDrivers.size() + 2;
      }
      return mPreferredDrivers.size() + mRejectedDrivers.size() + 1;
    }
    return 0;
  }

  public static class HeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView mTitleView;

    public HeaderViewHolder(View itemView) {
      super(itemView);
      mTitleView = itemView.findViewById(android.R.id.text1);
    }
  }

  public static class ItemViewHolder extends RecyclerView.ViewHolder {
    private CircleImageView mPhotoView;
    private TextView mNameView;

    public ItemViewHolder(View itemView) {
      super(itemView);
      mPhotoView = itemView.findViewById(R.id.dr_driver_preference_photo);
      mNameView = itemView.findViewById(R.id.dr_driver_preference_name);
    }
  }

  public interface Callback {
    void onDriverClicked(User user);
  }

}

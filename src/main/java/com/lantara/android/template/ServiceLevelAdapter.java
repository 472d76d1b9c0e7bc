package com.lantara.android.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.ServiceLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists service levels grouped under section headers. A null entry in mItems stands for a header
 * row, so header rows and service levels share one list of positions.
 */
public class ServiceLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SERVICELEVEL = 1;
    private Callback mCallback;
    private List<ServiceLevel> mItems = new ArrayList<>();
    private Context mContext;


    public ServiceLevelAdapter(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * The header at position 0 always gets the accounts label, and a header at any other position
     * gets the personal label. Accounts is therefore expected to be the first section.
     */
    private void onBindServiceLevelHeaderViewHolder(ServiceLevelHeaderViewHolder holder, int position) {
        if (position == 0) {
            holder.mHeader.setText(mContext.getString(R.string.accounts));
        } else {
            holder.mHeader.setText(mContext.getString(com.lantara.android.shared.R.string.personal));
        }
    }

    private void onBindServiceLevelViewHolder(ServiceLevelViewHolder holder, int position) {
        // Position indexes mItems directly, header slots included, so this is only reached for
        // non-null entries.
        ServiceLevel serviceLevel = mItems.get(position);
        // Item and callback are set on every bind because holders are recycled, and a click must
        // report the row currently shown.
        holder.setItem(serviceLevel);
        holder.setCallback(mCallback);

        // Tag visibility, description background and cell background are set in both branches. A
        // recycled holder may still carry the styling of the previous row it showed.
        if (serviceLevel.getLevelType() == ServiceLevel.LevelType.Corporate.getValue()) {
            if (serviceLevel.getCorporateAccount() != null) {
                CorporateAccount corporateAccount = serviceLevel.getCorporateAccount();

                // Does the corporate account have a business image?
                if (!TextUtils.isEmpty(corporateAccount.getImage())) {
                    // If so, load it, falling back to the default corporate icon
                    Glide.with(mContext).load(corporateAccount.getImage())
                            .apply(new RequestOptions().placeholder(R.drawable.ic_service_corporate).error(R.drawable.ic_service_corporate))
                            .into(holder.icon);
                    // Once a remote image is requested, the icon's default padding and background
                    // are removed so the image fills the view.
                    holder.icon.setPadding(0, 0, 0, 0);
                    holder.icon.setBackgroundResource(0);
                } else {
                    // With no image URL, the bundled corporate icon is shown, and a load the
                    // recycled row started is dropped so it can't land over it.
                    Glide.with(mContext).clear(holder.icon);
                    holder.icon.setImageResource(R.drawable.ic_service_corporate);
                }

                holder.description.setTextColor(ContextCompat.getColor(mContext, com.lantara.android.shared.R.color.white_light));

                // Also, the description should display the Corporate business's name
                holder.description.setText(corporateAccount.getBusinessName());
            }

            // Apply rounded background to the description "block"
            holder.mDescriptionView.setBackgroundResource(R.drawable.bg_client_rounded);
            // Show the tag icon
            holder.mCorporateIcon.setVisibility(View.VISIBLE);
            // Finally, apply corporate background color to entire cell
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_corporate));

        } else {
            // Same rule as the corporate image, with the car icon as both placeholder and error
            // image.
            if (!TextUtils.isEmpty(serviceLevel.getPhoto())) {
                Glide.with(mContext).load(serviceLevel.getPhoto())
                        .apply(new RequestOptions().placeholder(R.drawable.ic_service_car).error(R.drawable.ic_service_car))
                        .into(holder.icon);
                holder.icon.setPadding(0, 0, 0, 0);
                holder.icon.setBackgroundResource(0);
            } else {
                Glide.with(mContext).clear(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_service_car);
            }

            // Hide the corporate tag icon
            holder.mCorporateIcon.setVisibility(View.GONE);
            // Restore cell description background to transparent
            holder.mDescriptionView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            // Restore description text color to black
            holder.description.setTextColor(ContextCompat.getColor(mContext, R.color.black_light));

            holder.description.setText(serviceLevel.getDescription());
            // Finally, restore background color for entire cell to transparent
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        }

        // The title is set for every service level, corporate or not.
        holder.title.setText(serviceLevel.getName());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // This dispatches on the same view type that chose the layout in onCreateViewHolder, so
        // the casts below match the holder's class.
        int viewType = getItemViewType(position);
        if (viewType == TYPE_HEADER) {
            onBindServiceLevelHeaderViewHolder((ServiceLevelHeaderViewHolder) viewHolder, position);
        } else {
            onBindServiceLevelViewHolder((ServiceLevelViewHolder) viewHolder, position);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new ServiceLevelHeaderViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_service_title, viewGroup, false));
        } else {
            return new ServiceLevelViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_service, viewGroup, false));
        }
    }

    /**
     * Copies the given list into the adapter's own list. Null entries are kept and become headers.
     * Every row is rebound afterwards.
     */
    public void updateData(List<ServiceLevel> items) {
        mItems.clear();
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count includes header entries.
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries in the list mark section headers
        ServiceLevel serviceLevel = mItems.get(position);
        if (serviceLevel == null) {
            return TYPE_HEADER;
        } else {
            return TYPE_SERVICELEVEL;
        }
    }

    public static class ServiceLevelHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeader;

        public ServiceLevelHeaderViewHolder(View view) {
            super(view);
            mHeader = view.findViewById(R.id.tv_service_title_header);
        }
    }

    /**
     * Row for a single service level. The whole row view is the click target.
     */
    public static class ServiceLevelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Callback mCallback;
        private ImageView icon;
        private TextView description;
        private ImageView mCorporateIcon;
        private LinearLayout mDescriptionView;
        private FrameLayout container;
        private TextView header;
        private TextView title;
        private ServiceLevel mServiceLevel;

        public ServiceLevelViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_ride_services_icon);
            mCorporateIcon = view.findViewById(R.id.iv_service_corporate);
            mDescriptionView = view.findViewById(R.id.ll_service_description);
            container = view.findViewById(R.id.framelayout_service_container);
            title = view.findViewById(R.id.tv_ride_services_title);
            description = view.findViewById(R.id.tv_ride_services_description);
            view.setOnClickListener(this);

        }


        @Override
        public void onClick(View view) {
            // A click before the first bind, or with no callback set, is ignored.
            if (mCallback != null && mServiceLevel != null) {
                mCallback.onServiceLevelClicked(mServiceLevel);
            }
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        public void setItem(ServiceLevel serviceLevel) {
            mServiceLevel = serviceLevel;
        }
    }

    public interface Callback {
        void onServiceLevelClicked(ServiceLevel serviceLevel);
    }
}

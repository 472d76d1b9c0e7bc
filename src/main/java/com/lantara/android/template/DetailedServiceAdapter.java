/*
 * Adapter for a RecyclerView that compares service options, with each row showing an icon, name,
 * description, ETA and price. Callers set Lyft services with setLyftServices and then pass the
 * other services to updateData. updateData merges both lists into mItems, sorts them by the
 * current order and redraws. setSortOrder only stores the order, so it takes effect on the next
 * updateData or rebind. onBindViewHolder styles corporate levels, client-provider rows and Lyft
 * rows differently, and it bolds whichever of ETA or price the list is sorted by. Row taps reach
 * the Callback through the ViewHolder, which keeps the bound service.
 */
package com.lantara.android.template;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.template.model.DetailedService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DetailedServiceAdapter extends RecyclerView.Adapter<DetailedServiceAdapter.ViewHolder> {
    public static final String SORT_ORDER_ETA = "eta";
    public static final String SORT_ORDER_PRICE = "price";

    /**
     * Any value other than the two constants leaves mItems in merge order and bolds neither ETA
     * nor price on bind.
     */
    private String mSortOrder = SORT_ORDER_ETA;

    private Context mContext;
    private List<DetailedService> mItems = new ArrayList<>();
    /**
     * These are kept apart so updateData can append them to each new batch. They stay until
     * setLyftServices is called again.
     */
    private List<DetailedService> mLyftServices = new ArrayList<>();

    private Callback mCallback;

    public interface Callback {
        void onServiceLevelClicked(DetailedService service);
    }

    public DetailedServiceAdapter(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    private void sortDetailedServiceLevels() {
        if (mSortOrder.contentEquals(SORT_ORDER_ETA)) {
            sortServicesByETA();
        }
        else if (mSortOrder.contentEquals(SORT_ORDER_PRICE)) {
            sortServicesByPrice();
        }
    }

    public void setLyftServices(List<DetailedService> services) {
        mLyftServices.clear();
        // The list is not refreshed here; the new Lyft services appear only after the next
        // updateData.
        mLyftServices.addAll(services);
    }

    public void updateData(List<DetailedService> data) {
        mItems.clear();
        mItems.addAll(data);
        // Lyft services are appended after the passed data, and the sort then reorders the merged
        // list. With an unrecognised order they stay at the end.
        mItems.addAll(mLyftServices);
        sortDetailedServiceLevels();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DetailedService service = mItems.get(position);
        holder.setItem(service);
        holder.setCallback(mCallback);

        if (service.getLevelType() == ServiceLevel.LevelType.Corporate.getValue()) {
            if (!TextUtils.isEmpty(service.getBusinessImage())) {
                // Zero padding lets the business image fill the circle; the fallback drawable in
                // the else branch gets 8dp of padding instead.
                holder.icon.setPadding(0, 0, 0, 0);

                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.ic_service_corporate)
                        .error(R.drawable.ic_service_corporate);


                Glide.with(mContext)
                        .load(service.getBusinessImage())
                        .apply(requestOptions)
                        .into(holder.icon);
            } else {
                int padding = (int) ViewUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 8);
                holder.icon.setPadding(padding, padding, padding, padding);
                // A load the recycled row started is dropped so it can't land over the icon.
                Glide.with(mContext).clear(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_service_corporate);
            }

            holder.icon.setBackgroundResource(R.drawable.bg_client_circle);
            // A transparent filter overrides the white tint that a recycled Lyft row may have left
            // on the icon.
            holder.icon.setColorFilter(ContextCompat.getColor(mContext, android.R.color.transparent));

            holder.description.setTextColor(ContextCompat.getColor(mContext, com.lantara.android.shared.R.color.white_light));
            holder.description.setText(service.getBusinessName());

            holder.mDescriptionView.setBackgroundResource(R.drawable.bg_client_rounded);

            // Both branches set the badge, the description background and the container background
            // explicitly, because a holder can move between corporate and non-corporate rows.
            holder.mCorporateIcon.setVisibility(View.VISIBLE);

            holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_corporate));
        } else {
            if (service.getProvider().contentEquals(DetailedService.PROVIDER_CLIENT)) {
                if (!TextUtils.isEmpty(service.getPhoto())) {
                    Glide.with(mContext)
                            .load(service.getPhoto())
                            .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_service_car)
                            .error(R.drawable.ic_service_car))
                            .into(holder.icon);
                    holder.icon.setPadding(0, 0, 0, 0);
                } else {
                    int padding = (int) ViewUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 8);
                    holder.icon.setPadding(padding, padding, padding, padding);
                    Glide.with(mContext).clear(holder.icon);
                    holder.icon.setImageResource(R.drawable.ic_service_car);
                }

                holder.icon.setBackgroundResource(R.drawable.bg_client_circle);
                holder.icon.setColorFilter(ContextCompat.getColor(mContext, android.R.color.transparent));
            } else if (service.getProvider().contentEquals(DetailedService.PROVIDER_LYFT)) {
                // This clear stops a photo load still pending from a recycled client row from
                // replacing the Lyft logo.
                Glide.with(mContext).clear(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_integration_logo_lyft);
                holder.icon.setBackgroundResource(R.drawable.bg_lyft_circle);
                holder.icon.setColorFilter(ContextCompat.getColor(mContext, android.R.color.white));
                int padding = (int) ViewUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 8);
                holder.icon.setPadding(padding, padding, padding, padding);
            }

            holder.mCorporateIcon.setVisibility(View.GONE);

            holder.mDescriptionView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            holder.description.setTextColor(ContextCompat.getColor(mContext, R.color.black_light));
            holder.description.setText(service.getDescription());

            holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        }

        holder.title.setText(service.getName());

        if (service.isValidEta()) {
            // getEta is in seconds and is shown as the span from now to now plus that time. For
            // example, an ETA of 300 becomes an end time 300000 ms ahead, which
            // DateTimeUtils.calculateTime formats.
            String eta = DateTimeUtils.calculateTime(mContext,
                    System.currentTimeMillis(), System.currentTimeMillis() + DateTimeUtils.secondsToMilliseconds(service.getEta()));
            holder.eta.setText(eta);
        }
        else {
            holder.eta.setText(mContext.getString(R.string.symbol_double_dash));
        }

        if (service.isValidPrice()) {
            String price = com.lantara.android.shared.util.TextUtils.formatPriceAsString(service.getPrice(), service.getCurrencyCode(), false);
            holder.price.setText(price);
        }
        else {
            holder.price.setText(mContext.getString(R.string.symbol_double_dash));
        }

        // The bolded field matches the sort order. Both typefaces are set each time so a recycled
        // row doesn't keep the other field bold.
        if (mSortOrder.contentEquals(SORT_ORDER_ETA)) {
            holder.eta.setTypeface(Typeface.DEFAULT_BOLD);
            holder.price.setTypeface(Typeface.DEFAULT);
        }
        else if (mSortOrder.contentEquals(SORT_ORDER_PRICE)) {
            holder.price.setTypeface(Typeface.DEFAULT_BOLD);
            holder.eta.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_service_compare, parent, false)) { };
    }

    private void sortServicesByETA() {
        // Collections.sort is stable, so services the comparator treats as equal keep their merged
        // order. This includes all services without a valid ETA, with passed data ahead of Lyft.
        Collections.sort(mItems, new Comparator<DetailedService>() {
            @Override
            public int compare(DetailedService lhs, DetailedService rhs) {
                // Valid ETAs sort ascending, and a service with a valid ETA goes before one
                // without; two without are equal.
                if (lhs.isValidEta() && rhs.isValidEta()) {
                    // The difference gives ascending order. For example, ETAs of 120 and 300 give
                    // -180, so 120 comes first.
                    return lhs.getEta() - rhs.getEta();
                }

                return lhs.isValidEta() == rhs.isValidEta() ? 0 : lhs.isValidEta() ? -1 : 1;
            }
        });
    }

    private void sortServicesByPrice() {
        Collections.sort(mItems, new Comparator<DetailedService>() {
            @Override
            public int compare(DetailedService lhs, DetailedService rhs) {
                // Valid prices sort ascending, and a service with a valid price goes before one
                // without; two without are equal.
                if (lhs.isValidPrice() && rhs.isValidPrice()) {
                    // The same difference rule applies to price, so the cheaper valid price sorts
                    // first.
                    return lhs.getPrice() - rhs.getPrice();
                }

                return lhs.isValidPrice() == rhs.isValidPrice() ? 0 : lhs.isValidPrice() ? -1 : 1;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setSortOrder(String sortOrder) {
        // Nothing is re-sorted or redrawn here; updateData or a rebind applies the new order.
        mSortOrder = sortOrder;
    }

    /**
     * The holder keeps the last bound service and callback so a tap reports the item this row
     * currently shows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon, mCorporateIcon;
        private TextView title, description, eta, price;
        private LinearLayout mDescriptionView, mContainer;

        private DetailedService mService;

        private Callback mCallback;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.service_compare_imageview_icon);
            mCorporateIcon = view.findViewById(R.id.service_compare_imageview_corporate_icon);
            mDescriptionView = view.findViewById(R.id.service_compare_linearlayout_description);
            title = view.findViewById(R.id.service_compare_textview_title);
            description = view.findViewById(R.id.service_compare_textview_description);
            mContainer = view.findViewById(R.id.service_compare_linearlayout_container);
            eta = view.findViewById(R.id.service_compare_textview_eta);
            price = view.findViewById(R.id.service_compare_textview_price);
            // The whole row is the click target, not just the icon or the text.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps that arrive before onBindViewHolder has set the service and callback are
            // ignored.
            if (mCallback == null || mService == null) {
                return;
            }

            mCallback.onServiceLevelClicked(mService);
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        public void setItem(DetailedService service) {
            mService = service;
        }
    }
}

/*
 * Binds a list of saved payment cards to RecyclerView rows and forwards row taps and long presses
 * to the hosting Context, which must implement Callbacks. Each row shows a brand icon, a primary
 * marker, a number line and an expiry or failure line. onCreateViewHolder inflates a row, and the
 * ViewHolder caches its four subviews. onBindViewHolder then fills them from the card at that
 * position. The card list is held by reference and is only swapped as a whole through updateData,
 * which redraws every row.
 */
package com.lantara.android.template;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lantara.android.sdk.model.Card;
import com.lantara.creditcardinput.util.CardUtils;

import java.util.Calendar;
import java.util.List;

public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder> {

    /**
     * Looks up the row's subviews once at creation, so binding a recycled row does not search the
     * view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mIconView;
        private ImageView mPrimaryView;
        private TextView mNumberView;
        private TextView mExpirationView;

        public ViewHolder(View v) {
            super(v);

            mIconView = v.findViewById(com.lantara.android.shared.R.id.iv_payment_methods_card_icon);
            mPrimaryView = v.findViewById(com.lantara.android.shared.R.id.iv_payment_methods_primary);
            mNumberView = v.findViewById(com.lantara.android.shared.R.id.tv_payment_methods_card_number);
            mExpirationView = v.findViewById(com.lantara.android.shared.R.id.tv_payment_methods_card_expiration);

        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Held by reference, not copied, and must be non-null before the RecyclerView asks for
     * getItemCount or binds a row.
     */
    private List<Card> mCards = null;

    private Context mContext = null;

    private Callbacks mCallbacks = null;

    public interface Callbacks {
        void onCardClicked(Card card);
        void onCardLongClicked(Card card);
    }

    /**
     * The context doubles as the callback target. A failed cast is rethrown with a message naming
     * the context, so a host without Callbacks fails here rather than on the first tap.
     */
    public PaymentMethodsAdapter(Context context, List<Card> cardsData) {
        mContext = context;
        mCards = cardsData;
        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    /**
     * Replaces the list reference and redraws every row, because no per-item change is computed.
     */
    public void updateData (List<Card> cardsData) {
        mCards = cardsData;
        notifyDataSetChanged();
    }

    @Override
    public PaymentMethodsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(com.lantara.android.shared.R.layout.list_item_payment_methods, parent, false);

        return new PaymentMethodsAdapter.ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(PaymentMethodsAdapter.ViewHolder holder, int position) {
        final Card card = mCards.get(position);
        ImageView iconView = holder.mIconView;
        // Maps the card's brand string through CardUtils to an icon resource.
        iconView.setImageResource(CardUtils.getBrandFromString(card.getBrand()).getImageResource());


        ImageView primaryView = holder.mPrimaryView;
        primaryView.setVisibility(card.isPrimary() ? View.VISIBLE : View.GONE);

        TextView numberView = holder.mNumberView;
        // The number line is the brand, the localized "ending in" text and the last four digits.
        // Only the primary card gets the localized primary word appended in parentheses.
        String cardNumber = card.isPrimary() ?
                String.format("%s %s %s (%s)", card.getBrand(), mContext.getString(com.lantara.android.shared.R.string.ending_in), card.getLastFour(), mContext.getString(com.lantara.android.shared.R.string.primary)) :
                String.format("%s %s %s", card.getBrand(), mContext.getString(com.lantara.android.shared.R.string.ending_in), card.getLastFour());
        numberView.setText(cardNumber);

        String expirationString;
        // A failed card, meaning declined or past its expiry, shows a reason instead of the date.
        // Otherwise the line is the localized "expires" text followed by month / year.
        if (isCardFailed(card)) {
            expirationString = getFailedReasonString(card);
        }
        else {
            expirationString = String.format("%s: %s / %s", mContext.getString(com.lantara.android.shared.R.string.expires), card.getExpirationMonth(), card.getExpirationYear());
        }
        // A non-empty label is appended after " - " to either form of the line.
        if(!TextUtils.isEmpty(card.getLabel())){
            expirationString = expirationString + String.format(" - %s", card.getLabel());
        }
        TextView expirationView = holder.mExpirationView;
        expirationView.setText(expirationString);
        // Both colors are set explicitly on every bind, because a recycled row would otherwise
        // keep the color of the card it showed before.
        expirationView.setTextColor(isCardFailed(card) ? mContext.getResources().getColor(R.color.red_dark) : mContext.getResources().getColor(R.color.black_light));



        // Listeners are replaced on each bind so they capture this position's card, and a recycled
        // row drops the previous card's listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onCardClicked(card);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mCallbacks.onCardLongClicked(card);
                // Returning true consumes the long press, so the click listener does not also fire
                // after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    /**
     * Reached only for failed cards. Expiry takes precedence, and any other failure is reported as
     * declined.
     */
    private String getFailedReasonString(Card card) {

        if (isCardExpired(card)) {
            return mContext.getString(com.lantara.android.shared.R.string.card_expired_caps);
        }
            return mContext.getString(com.lantara.android.shared.R.string.card_declined_caps);

    }

    /**
     * Compares the card against the device's current date. Calendar.MONTH counts from 0, hence the
     * + 1. In March month is 3, so a card expiring 2 of this year is expired while one expiring 3
     * is not, meaning a card stays valid through its expiry month.
     */
    private boolean isCardExpired(Card card) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;

        return card.getExpirationYear() < year ||
                (card.getExpirationYear() == year && card.getExpirationMonth() < month);
    }
    /**
     * A card counts as failed when it is flagged failed or its expiry date has passed; either case
     * turns the expiry line into a red reason.
     */
    private boolean isCardFailed(Card card) {
        return card.isFailed() || isCardExpired(card);
    }

}

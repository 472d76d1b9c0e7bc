/*
 * Shows a fare breakdown for one Quote in an alert dialog with a single OK button. newInstance
 * stores the quote as Gson JSON, together with prepay and round-trip flags, in the fragment
 * arguments. onCreate parses the JSON back into mQuote and dismisses when that yields null.
 * onCreateDialog reads the flags and then calls initializeView, which fills label and value pairs
 * in the inflated layout. Duration, distance and total rows appear only for a valid estimate, and
 * each rate, surcharge, tax, tip, fee or discount row is made visible only when its amount is
 * above zero.
 */
package com.lantara.android.template;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.legacy.widget.Space;

import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.shared.util.UnitUtils;
import com.google.gson.Gson;

public class QuoteDialog extends DialogFragment {
    /**
     * Assigned in onCreateDialog from the arguments, and it must be set before initializeView
     * runs, because that method reads it to show or hide the prepay row.
     */
    private boolean isPrePay;
    /**
     * Argument keys written by newInstance and read back in onCreateDialog; the quote key is the
     * literal "EXTRA_QUOTE", which newInstance and onCreate must spell alike.
     */
    private static final String EXTRA_ISPREPAY = "isPrePay";
    private static final String EXTRA_ISROUNDTRIP = "isRoundTrip";

    /**
     * Parsed in onCreate from the JSON argument; Gson gives null when that string is null, and
     * every method below except onCreateDialog's guard assumes it is set.
     */
    private Quote mQuote;

    /**
     * Any distance unit other than kilometres falls back to miles.
     */
    private String getDistanceUnit() {
        // The unit is compared by identity against the kilometre constant, so only an exact match
        // selects the kilometre string.
        return mQuote.getPricing().getRateDistanceUnit() == Pricing.DISTANCEUNIT_KILOMETERS ? getString(com.lantara.android.shared.R.string.kilometer)
                   : getString(com.lantara.android.shared.R.string.mile);
    }

    /**
     * The precision is treated as seconds: 3600 gives the hour string, and any other value gives a
     * plural minute count by integer division, so 900 gives 15 minutes, 90 gives 1 and anything
     * under 60 gives 0.
     */
    private String getDurationUnit() {
        int duration = mQuote.getPricing().getRateDurationPrecision();
        return duration == 3600 ? getString(com.lantara.android.shared.R.string.hour)
                   : getResources().getQuantityString(com.lantara.android.shared.R.plurals.numMinutes, duration / 60, duration / 60);
    }

    /**
     * Inflates with no parent because the AlertDialog hosts the view, then sets each row's text
     * from mQuote and currency formatting; it needs mQuote non-null and isPrePay already read.
     */
    private View initializeView() {
        String currency = mQuote.getPricing().getCurrency();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_quote, null);

        // The duration is cast to int and divided by 60 for whole minutes (754 gives 12). The
        // distance in metres is converted to the rate's unit and truncated to an int before the
        // unit abbreviation is appended.
        if (mQuote.isValidEstimate()) {
            ((TextView) view.findViewById(R.id.tv_quote_duration_label))
                .setText(getString(com.lantara.android.shared.R.string.trip_duration).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_duration)).setText(
                getResources().getQuantityString(com.lantara.android.shared.R.plurals.numMinutes, (int) mQuote.getDuration() / 60,
                    (int) mQuote.getDuration() / 60));
            ((TextView) view.findViewById(R.id.tv_quote_distance_label))
                .setText(getString(com.lantara.android.shared.R.string.trip_distance).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_distance)).setText(
                String.format("%s %s", (int) UnitUtils.MetersToLocaleDistance(mQuote.getDistance(),
                        mQuote.getPricing().getRateDistanceUnit()),
                    UnitUtils.DistanceUnitAbbreviation(getActivity(), mQuote.getPricing().getRateDistanceUnit())));
            ((TextView) view.findViewById(R.id.tv_quote_total_label))
                .setText(getString(R.string.estimated_total).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_total)).setText(TextUtils.formatPriceAsString(mQuote.getTotal(), currency));
        } else {
            ((TableRow) view.findViewById(R.id.quote_tablerow_duration)).setVisibility(View.GONE);
            ((TableRow) view.findViewById(R.id.quote_tablerow_distance)).setVisibility(View.GONE);
            ((TableRow) view.findViewById(R.id.quote_tablerow_total)).setVisibility(View.GONE);
        }

        ((TableRow) view.findViewById(R.id.quote_tablerow_prepay)).setVisibility(isPrePay ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.tv_quote_base_fare_label))
            .setText(getString(com.lantara.android.shared.R.string.base_fare).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
        ((TextView) view.findViewById(R.id.tv_quote_base_fare)).setText(
            TextUtils.formatPriceAsString(mQuote.getPricing().getBaseFare(), currency));

        // This and each optional row below are switched to VISIBLE only for an amount above zero;
        // for zero or a negative amount the row keeps whatever visibility the layout gives it.
        if (mQuote.getPricing().getRateDistance() > 0) {
            ((TableRow) view.findViewById(R.id.tr_quote_per_distance)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_quote_rate_per_distance_label))
                .setText(getString(com.lantara.android.shared.R.string.rate_per_unit, getDistanceUnit()).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_rate_per_distance)).setText(
                TextUtils.formatPriceAsString(mQuote.getPricing().getRateDistance(), currency));
        }

        if (mQuote.getPricing().getRateDuration() > 0) {
            ((TableRow) view.findViewById(R.id.tr_quote_per_duration)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_quote_rate_per_duration_label))
                .setText(getString(com.lantara.android.shared.R.string.rate_per_unit, getDurationUnit()).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_rate_per_duration)).setText(
                TextUtils.formatPriceAsString(mQuote.getPricing().getRateDuration(), currency));
        }

        if (mQuote.getPricing().getRatePerPassenger() > 0) {
            ((TableRow) view.findViewById(R.id.tr_quote_per_passenger)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_quote_rate_per_passenger_label))
                .setText(getString(com.lantara.android.shared.R.string.rate_per_unit, getString(com.lantara.android.shared.R.string.passenger)).concat(
                    getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_rate_per_passenger)).setText(
                TextUtils.formatPriceAsString(mQuote.getPricing().getRatePerPassenger(), currency));
        }

        if (mQuote.getSurcharge() > 0) {
            ((TableRow) view.findViewById(R.id.tr_quote_surcharge)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_quote_surcharge_label))
                .setText(getString(R.string.surcharge).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_surcharge)).setText(
                TextUtils.formatPriceAsString(mQuote.getSurcharge(), currency));
        }

        // The spacer before the tax, tip and fee rows is shown if at least one of the three is
        // positive, so it appears once even when all three rows show.
        if (mQuote.getTax() > 0 || mQuote.getTip() > 0 || mQuote.getFee() > 0) {
            ((Space) view.findViewById(R.id.quote_space_tax_tip_fee)).setVisibility(View.VISIBLE);
        }

        if (mQuote.getTax() > 0) {
            ((TableRow) view.findViewById(R.id.tr_quote_tax)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_quote_tax_label))
                .setText(getString(R.string.tax).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_tax)).setText(TextUtils.formatPriceAsString(mQuote.getTax(), currency));
        }

        if (mQuote.getTip() > 0) {
            ((TableRow) view.findViewById(R.id.tr_quote_tip)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_quote_tip_label))
                .setText(getString(R.string.tip).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_tip)).setText(TextUtils.formatPriceAsString(mQuote.getTip(), currency));
        }

        if (mQuote.getFee() > 0) {
            ((TableRow) view.findViewById(R.id.tr_quote_fee)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_quote_fee_label))
                .setText(getString(R.string.fee).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_fee)).setText(TextUtils.formatPriceAsString(mQuote.getFee(), currency));
        }

        // The discount is held as a positive amount and shown with a minus symbol before the
        // formatted price.
        if (mQuote.getDiscount() > 0) {
            ((TableRow) view.findViewById(R.id.tr_quote_discount)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_quote_discount_label))
                .setText(getString(com.lantara.android.shared.R.string.discount).concat(getString(com.lantara.android.shared.R.string.symbol_colon)));
            ((TextView) view.findViewById(R.id.tv_quote_discount)).setText(
                getString(com.lantara.android.shared.R.string.symbol_minus).concat(TextUtils.formatPriceAsString(mQuote.getDiscount(), currency)));
        }

        return view;
    }

    /**
     * Shortcut that passes false for both the prepay and round-trip flags.
     */
    public static QuoteDialog newInstance(Quote quote) {
        return QuoteDialog.newInstance(quote, false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // This key has to match the literal used in newInstance, or the JSON is null and the quote
        // is dismissed below.
        String json = arguments.getString("EXTRA_QUOTE");
        mQuote = new Gson().fromJson(json, Quote.class);

        // Dismissing here still lets onCreateDialog run, which is why that method checks for null
        // again.
        if (mQuote == null) {
            dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dismissing in onCreate does not stop this call; with no quote there is nothing to show.
        if (mQuote == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // Both flags default to false when absent from the arguments.
        isPrePay = getArguments().getBoolean(EXTRA_ISPREPAY, false);
        boolean isRoundTrip = getArguments().getBoolean(EXTRA_ISROUNDTRIP, false);
        View view = initializeView();

        // For a round trip the title is the quote string followed by the one-way string in
        // parentheses; otherwise it is the quote string alone.
        return new AlertDialog.Builder(getActivity()).setTitle(
            isRoundTrip ? String.format("%s (%s)", getString(R.string.quote), getString(R.string.one_way_title))
                : getString(R.string.quote)).setView(view).setPositiveButton(getString(com.lantara.android.shared.R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Dismisses the fragment, not just the dialog, so the fragment is removed with
                    // it.
                    dismiss();
                }
            }).create();
    }

    // EXTRA_QUOTE = Gson.toJson({@link com.lantara.android.sdk.model.Quote})
    // EXTRA_ISPREPAY = isPrePay, EXTRA_ISROUNDTRIP = isRoundTrip (booleans)
    public static QuoteDialog newInstance(Quote quote, boolean isPrePay, boolean isRoundTrip) {
        // Everything the dialog shows goes into the arguments Bundle, which the fragment framework
        // keeps when the fragment is recreated.
        QuoteDialog frag = new QuoteDialog();
        Bundle args = new Bundle();

        // The quote travels as a JSON string and is rebuilt by Gson in onCreate, so the dialog
        // works on a parsed copy, not the caller's object.
        args.putString("EXTRA_QUOTE", new Gson().toJson(quote));
        args.putBoolean(EXTRA_ISPREPAY, isPrePay);
        args.putBoolean(EXTRA_ISROUNDTRIP, isRoundTrip);

        frag.setArguments(args);

        return frag;
    }
}

/*
 * ErrorHelper calls onAppSpecificError for each error. The status code alone picks the screen. The
 * method returns true once it has started a screen and false to leave the error to ErrorHelper.
 * The started screen's result comes back to the calling Activity under REQUEST_PAYMENT.
 */
package com.lantara.android.template.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.template.AddPaymentMethodActivity;
import com.lantara.android.template.PaymentMethodsActivity;

/**
 * Handles the payment errors of a refused booking by opening the screen that resolves them, with
 * the error code as its PAYMENT_STATUS so it shows the matching notice. With no card the add-card
 * screen opens; with unpaid rides or a failed card the payment methods screen. Both are started
 * with request code 7000, whose RESULT_OK makes MainActivity check the ride again and book it.
 * Other codes (2116 and 4001-4007) are left to ErrorHelper.
 */
public class RiderError implements ErrorHelper.Callback {

    /**
     * Public so the Activity's onActivityResult can match this screen's result.
     */
    public static final int REQUEST_PAYMENT = 7000;
    private static final String EXTRA_PAYMENT_STATUS = "com.lantara.android.extra.PAYMENT_STATUS";

    @Override
    public boolean onAppSpecificError(Context context, @Nullable String errorId, LantaraError error) {
        Class<?> screen;
        switch (error.getStatus()) {
            case CardUtils.CODE_NO_CARD:
                screen = AddPaymentMethodActivity.class;
                break;
            case CardUtils.CODE_OUTSTANDING_BALANCE:
            case CardUtils.CODE_CARD_EXPIRED:
            case CardUtils.CODE_CARD_FAILED:
            case CardUtils.CODE_CREATE_CHARGE_FAILED:
            case CardUtils.CODE_GENERAL_PAYMENT_FAILURE:
            case CardUtils.CODE_BOOKING_HOLD_FAILED:
            case CardUtils.CODE_BOOKING_PREPAY_FAILED:
                screen = PaymentMethodsActivity.class;
                break;
            default:
                // Any status not listed here returns false without starting anything.
                return false;
        }

        Intent intent = new Intent(context, screen);
        // The context must be an Activity, because the next line casts it to start the screen for
        // a result. The status is passed on unchanged; for example, CODE_NO_CARD reaches the
        // add-card screen as its PAYMENT_STATUS.
        intent.putExtra(EXTRA_PAYMENT_STATUS, error.getStatus());
        ((Activity) context).startActivityForResult(intent, REQUEST_PAYMENT);
        return true;
    }
}

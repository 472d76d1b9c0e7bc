/*
 * Collects a new payment card, typed into the card input widget or scanned with card.io, turns it
 * into a Stripe token and sends that token to the backend through Volley with a label the user
 * picks. When it is started with a payment-status extra other than -1, it shows a notice above the
 * form. For the outstanding-balance status it fetches the rides whose charge failed, summarizes
 * them, and after the card is saved asks the backend to reconcile them before finishing. Saving
 * always runs in one order: tokenize, save the token, optionally reconcile, then finish with
 * RESULT_OK. A single progress dialog is created at the tokenize step and dismissed at the end or
 * on the first error.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.PackageUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.widget.CreditCardInputView;
import com.lantara.creditcardinput.widget.OnAnimateListener;
import com.google.android.material.textfield.TextInputLayout;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;

import java.util.List;

/**
 * Extends BaseActivity, so onCreate first runs the session check there, and setContentView also
 * binds the toolbar that setToolbarBack relies on.
 */
public class AddPaymentMethodActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(AddPaymentMethodActivity.class);
    /**
     * Created only in doTokenizeCreditCard; the save and reconcile steps reuse and dismiss it, so
     * they assume the tokenize step has already run.
     */
    private ProgressDialog mProgressDialog;
    private CreditCardInputView mCreditCardInputView;
    /**
     * -1 means no status extra was given. CODE_OUTSTANDING_BALANCE turns on three things: the
     * failed-rides fetch, its refetch in onRestart, and the reconcile step after the card is
     * saved.
     */
    private int mStatusInt = -1;
    private Button mSaveCardView;
    private EditText mLabel;
    private TextInputLayout mLabelInputLayout;
    private TextView mNoticeView;
    private TextView mClickNoticeView;
    private LinearLayout mNoticeContainer;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the camera permission
     * request.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating through the overridden setContentView also binds the toolbar, which
        // setToolbarBack below needs.
        setContentView(com.lantara.android.shared.R.layout.activity_add_payment_method);

        if (getIntent() != null) {
            mStatusInt = getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", -1);
        }

        // The notice views are bound only here, so showNotice and the failed-rides callbacks
        // depend on a status having been given.
        if (mStatusInt != -1) {
            mNoticeView = findViewById(com.lantara.android.shared.R.id.tv_add_payment_method_notice);
            mClickNoticeView = findViewById(com.lantara.android.shared.R.id.add_payment_method_click_notice);
            mNoticeContainer = findViewById(com.lantara.android.shared.R.id.add_payment_method_notice_container);

            switch (mStatusInt) {
                // Card failed: fetch the rides that could not be charged
                case CardUtils.CODE_OUTSTANDING_BALANCE:
                    doGetFailedRides();
                    break;
                default:
                    // Any status other than outstanding balance gets a fixed text that CardUtils
                    // picks for that code.
                    showNotice(CardUtils.getNoticeText(this, mStatusInt));
            }
        }

        mLabelInputLayout = findViewById(com.lantara.android.shared.R.id.dr_add_card_label_inputlayout);
        mCreditCardInputView = findViewById(com.lantara.android.shared.R.id.dr_add_payment_method_creditcardinputview);
        // The label field is visible only while the widget shows the card-details side; while it
        // shows the number the field is INVISIBLE, so it keeps its layout space.
        mCreditCardInputView.setOnAnimateListener(new OnAnimateListener() {
            @Override
            public void OnShowCardDetails() {
                mLabelInputLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void OnShowCardNumber() {
                mLabelInputLayout.setVisibility(View.INVISIBLE);
            }
        });

        mSaveCardView = findViewById(com.lantara.android.shared.R.id.b_add_payment_method_save);

        mSaveCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until the widget reports a complete card. Then an analytics
                // event is logged, the card is converted for Stripe and the tokenize, save chain
                // starts.
                if (mCreditCardInputView.hasCard()) {
                    AnalyticsHelper.Companion.getInstance()
                            .track(AddPaymentMethodActivity.this,
                                    getString(R.string.analytics_event_save_payment_method_button_clicked)
                            );
                    Card card = createStripeCard(mCreditCardInputView.getCard());
                    doTokenizeCreditCard(card);
                }
            }
        });

        mLabel = findViewById(com.lantara.android.shared.R.id.dr_add_card_label);

        // Starts non-focusable so a tap opens the choice dialog instead of the keyboard; only the
        // free-text choice in mLabelDialogClickListener makes it focusable.
        mLabel.setFocusable(false);
        mLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        new AlertDialog.Builder(AddPaymentMethodActivity.this)
                                .setTitle(getString(com.lantara.android.shared.R.string.set_card_label))
                                .setItems(getResources().getStringArray(com.lantara.android.shared.R.array.dr_card_label_options), mLabelDialogClickListener)
                                .show();
                        break;
                }
                // Every touch is consumed, so the EditText's own handling never sees it.
                // ACTION_DOWN has to be consumed too, or ACTION_UP would not be delivered to this
                // listener.
                return true;
            }

        });

        // Once the free-text choice has made the field focusable and it gains focus, the keyboard
        // is opened from a posted runnable, after the focus change has completed.
        mLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.post(new Runnable() {
                        public void run() {
                            showLabelKeyboard();
                        }
                    });
                }
            }
        });

        setToolbarBack();
        FrameLayout cardIoContainer = findViewById(com.lantara.android.shared.R.id.fl_cardio_container);
        cardIoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.Companion.getInstance()
                        .track(AddPaymentMethodActivity.this,
                                getString(R.string.analytics_event_scan_card_button_clicked)
                        );
                // Scanning needs the camera. If the permission is already held the scanner opens
                // at once; otherwise the answer arrives in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(AddPaymentMethodActivity.this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AddPaymentMethodActivity.this,
                            Manifest.permission.CAMERA)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        //Prompt the user once explanation has been shown
                        new AlertDialog.Builder(AddPaymentMethodActivity.this)
                                .setTitle(getString(com.lantara.android.shared.R.string.camera_requested))
                                .setMessage(getString(com.lantara.android.shared.R.string.dr_permission_camera_rational))
                                .setPositiveButton(com.lantara.android.shared.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(AddPaymentMethodActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_PERMISSION_CAMERA);
                                    }
                                })
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(AddPaymentMethodActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA);
                    }
                } else {
                    // Permission has already been granted
                    sendToCardIoActivity();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (permissions.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    sendToCardIoActivity();

                } else {
                    // Permission denied
                    Toast.makeText(AddPaymentMethodActivity.this, getString(com.lantara.android.shared.R.string.dr_permission_camera_denied), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code used when starting the card.io scanner
        if (requestCode == 1000) {
            // Without the scan extra, for example when the user left the scanner, the form is left
            // unchanged.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                io.card.payment.CreditCard scanResult =
                        data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // The scanned number replaces anything already typed into the widget.
                mCreditCardInputView.setNumber(scanResult.cardNumber);
                // Expiry is set only when card.io reports it valid. The string is the month's
                // digits followed by the year's digits, so month 7 and year 2026 give "72026".
                if (scanResult.isExpiryValid()) {
                    mCreditCardInputView.setExpiration(
                            String.valueOf(scanResult.expiryMonth) +
                                    String.valueOf(scanResult.expiryYear)
                    );
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with this activity: the failed-rides request, and with it
        // its retries, which onRestart starts again. The card requests are tagged with their
        // callback and finish. Volley does not deliver responses for cancelled requests, so their
        // callbacks do not run after the stop.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null)
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Only the outstanding-balance case fetches again, because onStop cancelled that request.
        if (mStatusInt == CardUtils.CODE_OUTSTANDING_BALANCE) {
            doGetFailedRides();
        }
    }

    /**
     * Precondition: mNoticeView is bound only when onCreate received a status other than -1.
     */
    public void showNotice(String notice) {
        mNoticeView.setText(notice);
        mNoticeView.setVisibility(View.VISIBLE);
    }

    /**
     * Second step of saving. It runs once a Stripe token exists and mProgressDialog is showing.
     * The label is read at this point, after tokenizing, rather than at the button click.
     */
    private void doSaveCreditCardToken(final String token) {
        final String label = mLabel.getText().toString();
        // The progress dialog is handed to validateSession, and the create-card request is queued
        // only from its onSessionValid callback.
        SessionUtils.validateSession(this,
                mProgressDialog,
                new SessionUtils.Callback() {
                    @Override
                    public void onSessionValid() {
                        VolleyHelper.getInstance(AddPaymentMethodActivity.this)
                                .addToRequestQueue(
                                        RequestHelper.getInstance(AddPaymentMethodActivity.this)
                                                .BuildCreateCardRequest(SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                                        token,
                                                        label,
                                                        new Response.Listener() {
                                                            @Override
                                                            public void onResponse(Object response) {
                                                                // The isFinishing guard keeps a late result from
                                                                // touching views or calling finish again once the
                                                                // activity is already closing.
                                                                if (!isFinishing()) {
                                                                    Toast.makeText(AddPaymentMethodActivity.this, "Card added.", Toast.LENGTH_SHORT).show();
                                                                    // With an outstanding balance the dialog stays up
                                                                    // and the flow moves on to reconcile, which is what
                                                                    // finishes the activity; in every other case the
                                                                    // flow ends here.
                                                                    if (mStatusInt == CardUtils.CODE_OUTSTANDING_BALANCE) {
                                                                        doReconcileFailedRides();
                                                                    } else {
                                                                        mProgressDialog.dismiss();
                                                                        setResult(Activity.RESULT_OK);
                                                                        finish();
                                                                    }
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {

                                                                if (!isFinishing()) {
                                                                    // The card was not saved, so the activity stays open
                                                                    // and the user can try again.
                                                                    mProgressDialog.dismiss();
                                                                    ErrorHelper.handleError(AddPaymentMethodActivity.this,
                                                                            error,
                                                                            null
                                                                    );
                                                                }
                                                            }
                                                        }).setTag(this));
                    }
                });
    }

    /**
     * Third step, run only for the outstanding-balance status, after the card has been created. It
     * asks the backend to settle the failed rides. Success dismisses the dialog and finishes with
     * RESULT_OK. An error leaves the activity open even though the card is already saved.
     */
    private void doReconcileFailedRides() {
        SessionUtils.validateSession(AddPaymentMethodActivity.this,
                mProgressDialog,
                new SessionUtils.Callback() {
                    @Override
                    public void onSessionValid() {
                        VolleyHelper.getInstance(AddPaymentMethodActivity.this)
                                .addToRequestQueue(
                                        RequestHelper.getInstance(AddPaymentMethodActivity.this)
                                                .BuildReconcileFailedRidesRequest(SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                                        new Response.Listener() {
                                                            @Override
                                                            public void onResponse(Object response) {
                                                                if (!isFinishing()) {
                                                                    mProgressDialog.dismiss();
                                                                    setResult(Activity.RESULT_OK);
                                                                    finish();
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {

                                                                if (!isFinishing()) {
                                                                    mProgressDialog.dismiss();
                                                                    ErrorHelper.handleError(AddPaymentMethodActivity.this,
                                                                            error
                                                                    );
                                                                }
                                                            }
                                                        }).setTag(this));
                    }
                });
    }

    /**
     * Fetches the rides whose charge failed and fills the notice area from them. It uses no
     * progress dialog. On any error, while the activity is not finishing, it simply calls itself
     * again.
     */
    private void doGetFailedRides() {
        SessionUtils.validateSession(AddPaymentMethodActivity.this,
                new SessionUtils.Callback() {
                    @Override
                    public void onSessionValid() {
                        VolleyHelper.getInstance(AddPaymentMethodActivity.this)
                                .addToRequestQueue(
                                        RequestHelper.getInstance(AddPaymentMethodActivity.this)
                                                .BuildGetFailedRidesRequest(SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                                        new Response.Listener<List<Ride>>() {
                                                            @Override
                                                            public void onResponse(final List<Ride> rides) {
                                                                if (!isFinishing()) {

                                                                    // Display notice
                                                                    if (rides != null && rides.size() > 0) {
                                                                        mNoticeContainer.setVisibility(View.VISIBLE);
                                                                        // One total is shown when there is a single ride or
                                                                        // all rides share one currency, and that currency is
                                                                        // read from the first ride. Two rides in the same
                                                                        // currency show one summed balance. Rides in two
                                                                        // currencies show a ride count and a tap target
                                                                        // instead.
                                                                        if (rides.size() == 1 || CardUtils.hasSingleCurrencyFailedRides(rides)) {
                                                                            int balance = CardUtils.calculateBalance(rides);
                                                                            Ride ride = rides.get(0);
                                                                            showNotice(getString(com.lantara.android.shared.R.string.overdue_payments,
                                                                                    TextUtils.formatPriceAsString(balance, ride.getPricing().getCurrency()))
                                                                            );

                                                                            // Hide click notice
                                                                            mClickNoticeView.setVisibility(View.GONE);
                                                                            // Clearing the listener matters on a refetch from
                                                                            // onRestart, where an earlier multi-currency result
                                                                            // may have set one.
                                                                            mNoticeContainer.setOnClickListener(null);
                                                                        } else {
                                                                            showNotice(getString(com.lantara.android.shared.R.string.overdue_payments_multicurrency, rides.size()));
                                                                            // The list is built once when the rides arrive; each
                                                                            // tap opens UnpaidRidesDialog with that same list.
                                                                            final List<com.lantara.android.shared.model.UnpaidRides> unpaidRides = CardUtils.getUnpaidRides(rides);
                                                                            mClickNoticeView.setVisibility(View.VISIBLE);
                                                                            mNoticeContainer.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    UnpaidRidesDialog.newInstance(unpaidRides).show(getSupportFragmentManager(), "unpaidRides");
                                                                                }
                                                                            });
                                                                        }
                                                                    } else {
                                                                        mNoticeContainer.setVisibility(View.GONE);
                                                                    }
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {

                                                                if (!isFinishing()) {
                                                                    doGetFailedRides();
                                                                }
                                                            }
                                                        }).setTag(AddPaymentMethodActivity.this));
                    }
                });
    }

    /**
     * Copies the number, month, normalized year, CVV and ZIP from the widget's card into a Stripe
     * Card.
     */
    private Card createStripeCard(CreditCard card) {
        int month = card.getMonth();
        int year = card.getNormalizedYear();

        return new Card.Builder(card.getCardNumber(), month, year, card.getCvv())
                .addressZip(card.getZip()).build();
    }

    /**
     * First step of saving. It shows a fresh progress dialog and picks the dev or prod
     * publishable-key string resource from the package name. On success the token id goes to
     * doSaveCreditCardToken with the dialog still showing; on failure the dialog is dismissed and
     * Stripe's message is shown.
     */
    private void doTokenizeCreditCard(Card card) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        Stripe stripe = new Stripe(AddPaymentMethodActivity.this);
        stripe.setDefaultPublishableKey(getString(PackageUtils.isDev(getPackageName()) ? com.lantara.android.shared.R.string.stripe_dev : com.lantara.android.shared.R.string.stripe_prod));
        stripe.createToken(card, new TokenCallback() {
            @Override
            public void onSuccess(Token token) {
                if (!isFinishing()) {
                    doSaveCreditCardToken(token.getId());
                }
            }

            @Override
            public void onError(Exception error) {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                    Toast.makeText(AddPaymentMethodActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Opens card.io for scanning only: manual entry, the confirmation screen and the logo are
     * suppressed, and expiry is requested. The result comes back in onActivityResult under request
     * code 1000.
     */
    private void sendToCardIoActivity() {
        final boolean requireExpiry = true;

        Intent scanIntent = new Intent(AddPaymentMethodActivity.this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, ContextCompat.getColor(AddPaymentMethodActivity.this, R.color.lantara_blue));
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, requireExpiry);

        // The request code is arbitrary and is only used within this activity.
        startActivityForResult(scanIntent, 1000);
    }

    /**
     * Handles the label choice dialog. Index 0 and index 1 fill in fixed texts and keep the field
     * non-focusable. Any other index clears the field and makes it editable by touch.
     */
    private DialogInterface.OnClickListener mLabelDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                mLabel.setText(getString(com.lantara.android.shared.R.string.business));
                mLabel.setFocusable(false);
            } else if (which == 1) {
                mLabel.setText(getString(com.lantara.android.shared.R.string.personal));
                mLabel.setFocusable(false);
            } else {
                mLabel.setText("");
                mLabel.setFocusableInTouchMode(true);

                // Posted so it runs after the dialog closes. If the field already has focus, the
                // focus listener would not fire again, so the keyboard is shown directly;
                // otherwise requestFocus triggers the listener, which shows it.
                mLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLabel.hasFocus()) {
                            showLabelKeyboard();
                        } else {
                            mLabel.requestFocus();
                        }
                    }
                });
            }
        }
    };

    private void showLabelKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // Requests the soft keyboard for the label field with no flags.
        imm.showSoftInput(mLabel, 0);
    }

}

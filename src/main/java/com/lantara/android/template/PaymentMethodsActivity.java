/*
 * Shows the signed-in user's payment cards and lets them add, edit, delete or make one primary,
 * with all server work done through Volley requests sent after SessionUtils.validateSession
 * reports a valid session. The card list is loaded in onPostCreate, again on pull-to-refresh,
 * after a delete, and after an add or edit screen returns RESULT_OK; every response replaces
 * mCreditCards and is pushed to the adapter. A payment-status code passed in the launch intent
 * switches on a notice area, and for the outstanding-balance code it also loads the failed rides
 * to show what is owed. In that mode, a successful add or edit finishes the screen with RESULT_OK,
 * and so does a successful reconcile after a new primary card is set.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.template.cards.editcard.EditCardActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Receives the adapter's click and long-click callbacks: a click opens the card options dialog, a
 * long click opens the delete confirmation.
 */
public class PaymentMethodsActivity extends BaseActivity implements PaymentMethodsAdapter.Callbacks {

    private RecyclerView mRecyclerView;
    private PaymentMethodsAdapter mPaymentMethodsAdapter;
    private TextView mMessage, mNoticeView, mClickNoticeView;
    private LinearLayout mNoticeContainer;
    private ProgressDialog mProgressDialog;
    /**
     * -1 means the intent carried no payment status. Any other value turns on the notice views in
     * onCreate, is forwarded to the add screen, and makes a successful add or edit result finish
     * this screen instead of reloading the list.
     */
    private int mStatusInt = -1;
    /**
     * Used for both the add and the edit launches, so onActivityResult treats the two results the
     * same way.
     */
    public static final int RC_ADD_CARD_REQUEST = 600;

    /**
     * Starts as an empty list so the adapter, updateUI and the size check in the delete dialog
     * work before the first response. Responses replace the reference rather than changing its
     * contents.
     */
    private List<Card> mCreditCards = Collections.emptyList();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private static final String EXTRA_SELECTED_CARD = "selected_card";
    /**
     * Holds the tapped card only from onCardClicked until the options dialog reports a choice; at
     * other times it is null.
     */
    private Card mSelectedCard;

    /**
     * Remembers the tapped card for the options dialog callback, which reads it back from
     * mSelectedCard.
     */
    @Override
    public void onCardClicked(final Card card) {
        AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_payment_list_clicked));
        mSelectedCard = card;
        // Skips the dialog while the activity is finishing. The item order in dr_card_actions
        // decides the index the callback receives: 0 is set primary, 1 is edit.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(com.lantara.android.shared.R.string.card_options))
                    .setItems(getResources().getStringArray(com.lantara.android.shared.R.array.dr_card_actions), mCardClickedDialogCallback)
                    .show();
        }
    }

    private static final String DIALOG_CARD_OPTIONS = "card_options";
    private DialogInterface.OnClickListener mCardClickedDialogCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // An index other than 0 or 1 does nothing except clear the selection below.
            if (which == 0) {
                // When the check fails the user only sees a toast and no request is sent.
                if (isCardAbleToBePrimary(mSelectedCard)) {
                    AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this, getString(R.string.analytics_event_set_primary_card_clicked));
                    doSetPrimaryCard(mSelectedCard.getId());
                }
            } else if (which == 1) {
                AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this, getString(R.string.analytics_event_edit_payment_method_dialog_clicked));
                // The card travels to EditCardActivity as a JSON string. RC_ADD_CARD_REQUEST is
                // reused so a successful edit either reloads the list or, in status mode, finishes
                // this screen.
                Gson gson = new Gson();
                String serializedCard = gson.toJson(mSelectedCard);
                startActivityForResult(EditCardActivity.newIntent(
                        PaymentMethodsActivity.this, serializedCard), RC_ADD_CARD_REQUEST);
            }

            // Runs after both branches have read the selection, so it must stay last. Moving it up
            // would hand null to isCardAbleToBePrimary or the JSON serializer.
            mSelectedCard = null;
        }
    };

    /**
     * Returns false and shows a toast when the card cannot become primary. The failed check runs
     * first, so a failed card that is already primary gets the failed-card message.
     */
    private boolean isCardAbleToBePrimary(Card card) {
        if (card.isFailed()) {
            Toast.makeText(this, getString(com.lantara.android.shared.R.string.error_card_primary_message), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (card.isPrimary()) {
            Toast.makeText(this, getString(com.lantara.android.shared.R.string.error_card_already_primary), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onCardLongClicked(final Card card) {
        // Unlike a tap, a long press records no analytics event and needs no stored selection,
        // because the card is captured by the dialog listener.
        showConfirmDeleteCardDialog(card);
    }

    private void showConfirmDeleteCardDialog(final Card card) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(com.lantara.android.shared.R.string.delete_credit_card_title).concat(getString(com.lantara.android.shared.R.string.symbol_question)))
                    .setMessage(getString(com.lantara.android.shared.R.string.delete_credit_card_message))
                    .setPositiveButton(getString(com.lantara.android.shared.R.string.delete_credit_card_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this, getString(R.string.analytics_event_delete_payment_method_dialog_clicked));
                            // A primary card is never deleted, however many cards there are; the
                            // user is told so instead.
                            if (card.isPrimary()) {
                                if (!isFinishing()) {
                                    DialogUtils.ShowSimpleDialog(PaymentMethodsActivity.this,
                                            getString(com.lantara.android.shared.R.string.cannot_delete_card_title),
                                            getString(com.lantara.android.shared.R.string.cannot_delete_primary_card_message));
                                }
                                return;
                            }

                            // The last remaining card cannot be deleted either. For example, with
                            // one non-primary card the size is 1, so the dialog is shown and no
                            // request is sent.
                            if (mCreditCards.size() > 1) {
                                doDeleteCreditCard(card.getId());
                            } else {
                                DialogUtils.ShowSimpleDialog(PaymentMethodsActivity.this,
                                        getString(com.lantara.android.shared.R.string.cannot_delete_card_title),
                                        getString(com.lantara.android.shared.R.string.cannot_delete_primary_card_message));
                            }
                        }
                    })
                    .setNegativeButton(com.lantara.android.shared.R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lantara.android.shared.R.layout.activity_payment_methods);
        if (getIntent() != null) {
            // If the extra is missing, getIntExtra returns -1, which keeps the screen out of
            // status mode.
            mStatusInt = getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", -1);
        }

        if (mStatusInt != -1) {
            // The notice views are looked up only when a status is present. showNotice and the
            // notice fields therefore assume mStatusInt != -1.
            mNoticeView = findViewById(com.lantara.android.shared.R.id.tv_payment_methods_notice);
            mClickNoticeView = findViewById(com.lantara.android.shared.R.id.tv_payment_methods_click_notice);
            mNoticeContainer = findViewById(com.lantara.android.shared.R.id.payment_methods_notice_container);
            // For an outstanding balance the notice text depends on the failed rides, so it is set
            // later in doGetFailedRides. Any other status gets its text from CardUtils right away.
            if (mStatusInt == CardUtils.CODE_OUTSTANDING_BALANCE) {
                doGetFailedRides();
            } else {
                showNotice(CardUtils.getNoticeText(this, mStatusInt));
            }
        }

        // The refresh spinner started by a pull is stopped either by updateUI after a good
        // response or by the error listener in doGetCreditCards.
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // Set the color scheme of the swipe refresh layout
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_light, R.color.green_light, R.color.orange_light, R.color.red_light);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doGetCreditCards();
            }
        });

        mMessage = findViewById(R.id.message);

        FloatingActionButton fab = findViewById(com.lantara.android.shared.R.id.fab_payment_methods);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this, getString(R.string.analytics_event_add_payment_method_button_clicked));
                Intent intent = new Intent(PaymentMethodsActivity.this, AddPaymentMethodActivity.class);
                // Forwards the status so the add screen knows the same payment context; the result
                // comes back with RC_ADD_CARD_REQUEST.
                intent.putExtra("com.lantara.android.extra.PAYMENT_STATUS", mStatusInt);
                startActivityForResult(intent, RC_ADD_CARD_REQUEST);
            }
        });

        mRecyclerView = findViewById(com.lantara.android.shared.R.id.rv_payment_methods);

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with the same empty list. Later data reaches it only through
        // updateData, not by changing this list.
        mPaymentMethodsAdapter = new PaymentMethodsAdapter(this, mCreditCards);
        mRecyclerView.setAdapter(mPaymentMethodsAdapter);

        setToolbarBack();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first load happens here, after onCreate has set up the adapter and views that the
        // response handlers use. It runs again whenever the activity is recreated.
        doGetCreditCards();
    }



    /**
     * Sets the text and makes the notice visible; nothing here hides it again. It needs
     * mNoticeView, so it only works in status mode.
     */
    public void showNotice(String msg) {
        mNoticeView.setText(msg);
        mNoticeView.setVisibility(View.VISIBLE);
    }

    private void doGetCreditCards() {

        // The request is built only in the session callback, so it always uses the access token
        // current after validation.
        SessionUtils.validateSession(this, new SessionUtils.Callback(){
            @Override
            public void onSessionValid() {
                // Validation can finish after the user has left, so a finishing activity sends
                // nothing.
                if (isFinishing()) {
                    return;
                }

                Request req = RequestHelper.getInstance(PaymentMethodsActivity.this).BuildGetCardsRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                        new Response.Listener<List<Card>>() {
                            @Override
                            public void onResponse(List<Card> response) {
                                if (!isFinishing()) {
                                    // The server list replaces the local one. updateUI then shows
                                    // or hides the empty message and stops the refresh spinner.
                                    mCreditCards = response;
                                    mPaymentMethodsAdapter.updateData(mCreditCards);
                                    updateUI();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    // The pull-to-refresh spinner stops on failure too.
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                }
                            }
                        });



                // The request is tagged before it is queued; onStop cancels queued requests by
                // tag.
                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(req.setTag(this));
            }
        });
    }


    /**
     * Called only when the status is CODE_OUTSTANDING_BALANCE. It fills in the notice that
     * onCreate left empty and decides whether tapping it opens the unpaid rides list.
     */
    private void doGetFailedRides() {

        SessionUtils.validateSession(this, new SessionUtils.Callback(){
            @Override
            public void onSessionValid() {
                if (isFinishing()) {
                    return;
                }

                Request req = RequestHelper.getInstance(PaymentMethodsActivity.this).BuildGetFailedRidesRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                        new Response.Listener<List<Ride>>() {
                            @Override
                            public void onResponse(List<Ride> response) {
                                if (!isFinishing()) {
                                    // A null or empty list hides the whole notice container, so no
                                    // balance is shown.
                                    if (response != null && response.size() > 0) {
                                        mNoticeContainer.setVisibility(View.VISIBLE);
                                        // One ride, or several rides all in one currency, can be
                                        // summed into one amount. The amount is formatted with the
                                        // currency code of the device's default locale, not a code
                                        // taken from the rides.
                                        if (response.size() == 1 || CardUtils.hasSingleCurrencyFailedRides(response)) {
                                            int balance = CardUtils.calculateBalance(response);

                                            showNotice(getString(com.lantara.android.shared.R.string.overdue_payments, TextUtils.formatPriceAsString(balance, Currency.getInstance
                                                    (Locale.getDefault()).getCurrencyCode())));
                                            // Hides the tap hint and removes any click listener
                                            // set by an earlier multi-currency response, so a
                                            // single-currency notice cannot be tapped.
                                            mClickNoticeView.setVisibility(View.GONE);
                                            mNoticeContainer.setOnClickListener(null);


                                        } else {
                                            // Rides in several currencies: tapping the notice lists the unpaid rides
                                            showNotice(getString(com.lantara.android.shared.R.string.overdue_payments_multicurrency, response.size()));

                                            // Built once per response and captured by the click
                                            // listener, so each tap shows the rides from the
                                            // latest response.
                                            final List<com.lantara.android.shared.model.UnpaidRides> unpaidRides = CardUtils.getUnpaidRides(response);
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
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                }
                            }
                        });



                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(req.setTag(this));
            }
        });
    }


    /**
     * Started only after a primary card is set in outstanding-balance mode. On success it ends the
     * screen with RESULT_OK so the caller can continue; on failure the error is shown and the
     * screen stays open.
     */
    private void doReconcileFailedRides() {

        SessionUtils.validateSession(this, new SessionUtils.Callback(){
            @Override
            public void onSessionValid() {
                if (isFinishing()) {
                    return;
                }

                Request req = RequestHelper.getInstance(PaymentMethodsActivity.this).BuildReconcileFailedRidesRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                if (!isFinishing()) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                }
                            }
                        });



                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(req.setTag(this));
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancelAll removes only requests whose tag is this activity instance. The null check
        // protects against a queue that does not exist.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful add or edit counts; a cancelled screen changes nothing. In status mode
        // the caller gets RESULT_OK right away; otherwise the list is reloaded to show the change.
        if (requestCode == RC_ADD_CARD_REQUEST && resultCode == RESULT_OK) {
            if (mStatusInt != -1) {
                setResult(RESULT_OK);
                finish();
            } else {
                doGetCreditCards();
            }

        }
    }

    private void doDeleteCreditCard(final String id) {
        // Each call replaces mProgressDialog, and the listeners dismiss the latest one.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        // The progress dialog is passed to validateSession as well as to the response listeners
        // below, which dismiss it on success and on error.
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback(){
            @Override
            public void onSessionValid() {
                if (isFinishing()) {
                    return;
                }

                Request req = RequestHelper.getInstance(PaymentMethodsActivity.this).BuildDeleteCardRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this), id,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                if (!isFinishing()) {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(PaymentMethodsActivity.this, getString(com.lantara.android.shared.R.string.card_deleted), Toast.LENGTH_SHORT).show();

                                    // The delete response carries no card list, so the list is
                                    // fetched again to drop the removed card.
                                    doGetCreditCards();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    mProgressDialog.dismiss();
                                    ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                }
                            }
                        });



                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(req.setTag(this));
            }
        });
    }

    /**
     * Follows the same pattern as doDeleteCreditCard, but the server answers with the updated card
     * list, so the adapter is refreshed from the response without a second fetch.
     */
    private void doSetPrimaryCard(final String id) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback(){
            @Override
            public void onSessionValid() {
                if (isFinishing()) {
                    return;
                }

                Request req = RequestHelper.getInstance(PaymentMethodsActivity.this).BuildSetPrimaryCardRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this), id,
                        new Response.Listener<List<Card>>() {
                            @Override
                            public void onResponse(List<Card> response) {
                                if (!isFinishing()) {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(PaymentMethodsActivity.this, getString(com.lantara.android.shared.R.string.primary_card_set), Toast.LENGTH_SHORT).show();
                                    // Only the list and adapter change here; updateUI is not
                                    // called on this path.
                                    mCreditCards = response;
                                    mPaymentMethodsAdapter.updateData(mCreditCards);

                                    // With unpaid rides pending, reconcile them once the primary card is set
                                    if (mStatusInt == CardUtils.CODE_OUTSTANDING_BALANCE) {
                                        doReconcileFailedRides();
                                    }

                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    mProgressDialog.dismiss();
                                    ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                }
                            }
                        });



                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(req.setTag(this));
            }
        });
    }

    /**
     * Shows the no_cards_added message when the list is empty and hides it otherwise. Each view is
     * changed only when it differs from the wanted state, and the refresh spinner is stopped once
     * the data has arrived.
     */
    private void updateUI() {
        if (mCreditCards.size() > 0) {
            if (mMessage.getVisibility() != View.GONE) {
                mMessage.setVisibility(View.GONE);
            }
        } else {
            if (mMessage.getVisibility() != View.VISIBLE) {
                mMessage.setVisibility(View.VISIBLE);
            }

            if (!mMessage.getText().toString().contentEquals(getString(R.string.no_cards_added))) {
                mMessage.setText(getString(R.string.no_cards_added));
            }
        }


        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}

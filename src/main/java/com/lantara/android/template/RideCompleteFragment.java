/*
 * Shows the end-of-ride summary (price breakdown, tip card, driver photo and rating bar) and lets
 * the rider tip, rate the driver and close the ride. updateUI redraws everything from the base
 * fragment's mRide; it runs when the view is created and on each onRideUpdated callback. The tip
 * and rating dialogs call back into UseTip and onSubmit. Those send Volley requests after session
 * validation, and each success calls doRefreshRide(false). A rating of 3 or less, or 9 or more,
 * fetches the user metadata and may offer to add the driver to the rejected or preferred list,
 * which then posts the updated metadata. The complete button leads through "not tipped" and "not
 * rated" prompts before mCallback.onRideComplete().
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.adapter.LineItemAdapter;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.model.LineItem;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.utils.RatingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener for the tip card and the complete button, and
 * RatingDialog.Callback so the rating dialog, shown with this fragment as its target, can hand
 * back the chosen rating.
 */
public class RideCompleteFragment extends BaseRideFragment implements View.OnClickListener, RatingDialog.Callback {

    /**
     * The two preference keys are kept in mPreferenceType and compared with equals to decide which
     * of the metadata's driver lists a confirmed dialog appends to.
     */
    private static final String DIALOG_DRIVER_PREFERENCE_PREFERRED = "driver_preference_preferred";
    private static final String DIALOG_DRIVER_PREFERENCE_REJECTED = "driver_preference_rejected";

    private CardView tipContainer;
    private CircleImageView mProfileView;
    private TextView mSubtotalView, mTipView, mRateTitle, mTaxFeesSurchargesView, mDiscountView, mTotalView;
    private TableRow mDiscountContainer;
    private RatingBar mRateView;
    /**
     * One progress dialog is shared by all requests: each do* method replaces it, and
     * doGetUserMetadata reuses the one doRateDriver left showing.
     */
    private ProgressDialog mProgressDialog;
    private ImageView mEditTipIcon;
    /**
     * The selectable-item foreground and the elevation in pixels are computed once in onCreate and
     * toggled onto the tip card by updateUI, depending on whether the ride is charged.
     */
    private Drawable selectableItemDrawable;
    private float cardElevationPx;
    /**
     * Set by doGetUserMetadata just before the preference dialog is shown, and read by
     * mSetDriverPreferenceDialogCallback when the rider confirms. The metadata must be fetched
     * first.
     */
    private UserMetadata mUserMetadata;
    /**
     * Starts empty, so the equals checks never meet null and match neither key until
     * showDriverPreferencesDialog sets a type.
     */
    private String mPreferenceType = "";
    /**
     * Runs when the rider confirms the preference dialog. Only the list field that matches
     * mPreferenceType is put into the update params.
     */
    private DialogInterface.OnClickListener mSetDriverPreferenceDialogCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String driverId = mRide.getAcceptedDriver().getDriver().getDriver();
            // The new entry carries only the driver id, which is all
            // shouldShowDriverPreferenceDialog compares on later.
            User user = new User();
            user.setId(driverId);

            UserMetadata.UserMetadataUpdateParams params = new UserMetadata.UserMetadataUpdateParams();
            if (mPreferenceType.equals(DIALOG_DRIVER_PREFERENCE_PREFERRED)) {
                List<User> preferredDrivers;
                if (mUserMetadata.getPreferredDrivers() == null) {
                    preferredDrivers = new ArrayList<>();
                } else {
                    // When the metadata already has a list, the driver is appended to that same
                    // list, and the whole list is sent as the new value rather than a single added
                    // id.
                    preferredDrivers = mUserMetadata.getPreferredDrivers();
                }
                params.preferredDrivers = preferredDrivers;
                preferredDrivers.add(user);
            } else if (mPreferenceType.equals(DIALOG_DRIVER_PREFERENCE_REJECTED)) {
                List<User> rejectedDrivers;
                if (mUserMetadata.getRejectedDrivers() == null) {
                    rejectedDrivers = new ArrayList<>();
                } else {
                    rejectedDrivers = mUserMetadata.getRejectedDrivers();
                }
                params.rejectedDrivers = rejectedDrivers;
                rejectedDrivers.add(user);
            }
            doUpdateUserMetadata(params);
        }
    };

    /**
     * Entry point for a chosen tip amount; it only forwards to doTipRide, which handles the
     * progress dialog and the request.
     */
    public void UseTip(int amount) {
        doTipRide(amount);
    }

    @Override
    public void onSubmit(int rating, String comment) {
        // Rating and comment come from the RatingDialog shown by showRatingDialog.
        doRateDriver(rating, comment);
    }

    @Override
    public void onRefreshFailed() {
    }

    @Override
    public void onRideUpdated() {
        // Called when the base fragment has a new ride, so the summary is redrawn from the current
        // mRide.
        updateUI();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProfileView = view.findViewById(R.id.iv_ride_confirmed_profile);
        mSubtotalView = view.findViewById(R.id.subtotal);
        mTipView = view.findViewById(R.id.tv_ride_confirmed_complete_tip);
        mRateTitle = view.findViewById(R.id.tv_ride_confirmed_complete_rate);
        mTaxFeesSurchargesView = view.findViewById(R.id.tax_fees_surcharges);
        mDiscountView = view.findViewById(R.id.discount);
        mTotalView = view.findViewById(R.id.total);
        mDiscountContainer = view.findViewById(R.id.discount_container);

        mRateView = view.findViewById(R.id.rb_ride_confirmed_complete);
        // Returning true consumes every touch, so the bar never changes its own stars. Releasing
        // the finger opens the rating dialog instead, and the pressed state is set by hand for
        // feedback. updateUI removes this listener once the ride is rated.
        mRateView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_rate_driver_button_clicked));
                    showRatingDialog();
                    v.setPressed(false);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                }
                return true;
            }
        });

        // The row only opens the breakdown when there is at least one line item, so a ride with no
        // surcharges, waiting, tolls, fees or tax does nothing on tap.
        TableRow chargingView = view.findViewById(R.id.ride_confirmed_complete_tablerow_charges);
        chargingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRide != null) {
                    if (mRide.getTransaction() != null && mRide.getPricing() != null) {
                        List<LineItem> chargeLineItems = getChargeLineItems(mRide.getTransaction(), mRide.getPricing().getCurrency());
                        if (!chargeLineItems.isEmpty()) {
                            showChargesDialog(chargeLineItems);
                        }
                    }
                }
            }
        });

        mEditTipIcon = view.findViewById(R.id.imageview_ride_confirmed_complete_edit_tip);

        tipContainer = view.findViewById(R.id.cv_ride_confirmed_complete_tip);
        tipContainer.setOnClickListener(this);

        Button completeButton = view.findViewById(R.id.b_ride_confirmed_complete);
        completeButton.setOnClickListener(this);

        // Must run after all views are bound, because updateUI writes to each of them without null
        // checks.
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_confirmed_complete, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is already attached in onCreate, which getSelectableItemDrawable needs to
        // read the theme. The 4 dp elevation is converted once with the display metrics.
        selectableItemDrawable = getSelectableItemDrawable();
        cardElevationPx = ViewUtils.convertDpToPx(getResources().getDisplayMetrics(), 4);
    }

    public void updateUI() {
        if (mRide != null) {
            // Without a transaction, pricing or currency, the whole price section keeps its
            // previous text; the driver and rating parts below still update.
            if (mRide.getTransaction() != null && mRide.getPricing() != null && mRide.getPricing().getCurrency() != null) {
                String currencyCode = mRide.getPricing().getCurrency();
                Transaction transaction = mRide.getTransaction();

                String formattedSubtotal = TextUtils.formatPriceAsString(transaction.getSubtotal(), currencyCode);
                // Each text is compared before setText, so repeated calls from onRideUpdated leave
                // unchanged views alone.
                if (!mSubtotalView.getText().toString().contentEquals(formattedSubtotal)) {
                    mSubtotalView.setText(formattedSubtotal);
                }

                // The "tax, fees, surcharges" figure is the sum from getCharges. For example,
                // surcharge 100, waiting 0, tolls 50, fee 25 and tax 10 show as the formatted 185.
                String formattedCharges = TextUtils.formatPriceAsString(getCharges(mRide.getTransaction()), currencyCode);
                if (!mTaxFeesSurchargesView.getText().toString().contentEquals(formattedCharges)) {
                    mTaxFeesSurchargesView.setText(formattedCharges);
                }

                // A zero discount hides the whole discount row instead of showing a zero amount.
                if (transaction.getDiscount() > 0) {
                    mDiscountContainer.setVisibility(View.VISIBLE);

                    String formattedDiscount = TextUtils.formatPriceAsString(transaction.getDiscount(), currencyCode);
                    if (!mDiscountView.getText().toString().contentEquals(formattedDiscount)) {
                        mDiscountView.setText(formattedDiscount);
                    }
                } else {
                    mDiscountContainer.setVisibility(View.GONE);
                }

                if (transaction.getTip() > 0) {
                    // Builds the tip label, the colon symbol, a space and the formatted amount, so
                    // a tip of 200 shows the formatted 200 after "Tip:".
                    String newText = getString(R.string.tip) + getString(com.lantara.android.shared.R.string.symbol_colon) + " " + TextUtils.formatPriceAsString(transaction.getTip(), currencyCode);
                    if (!mTipView.getText().toString().contentEquals(newText)) {
                        mTipView.setText(newText);
                    }
                } else {
                    // With no tip, a charged ride reads "no tip added" and an uncharged one
                    // invites the rider to add one.
                    mTipView.setText(getString(transaction.getStatus() == Transaction.PaymentStatus.Complete.getValue() ? R.string.no_tip_added : com.lantara.android.shared.R.string.add_tip));
                }

                // Once the payment is complete the tip card is drawn flat, with no ripple and no
                // edit icon, matching onClick, which then only shows a toast.
                if (transaction.getStatus() == Transaction.PaymentStatus.Complete.getValue()) {
                    tipContainer.setCardElevation(0);
                    tipContainer.setForeground(null);
                    mEditTipIcon.setVisibility(View.GONE);
                } else {
                    tipContainer.setCardElevation(cardElevationPx);
                    tipContainer.setForeground(selectableItemDrawable);
                    mEditTipIcon.setVisibility(View.VISIBLE);
                }

                String formattedTotal = TextUtils.formatPriceAsString(transaction.getAmount(), currencyCode);
                if (!mTotalView.getText().toString().contentEquals(formattedTotal)) {
                    mTotalView.setText(formattedTotal);
                }
            }

            if (mRide.getAcceptedDriver() != null) {
                AcceptedDriver acceptedDriver = mRide.getAcceptedDriver();
                if (acceptedDriver.getDriver() != null) {
                    DriveSession driverInfo = acceptedDriver.getDriver();
                    // The photo is loaded only when a URL is present. The placeholder shows while
                    // loading and stays if the load fails.
                    if (!android.text.TextUtils.isEmpty(driverInfo.getPhoto())) {
                        Glide.with(getActivity())
                                .load(driverInfo.getPhoto())
                                .apply(new RequestOptions().placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big))
                                .into(mProfileView);
                    }
                    if (driverInfo.getFirstName() != null) {
                        mRateTitle.setText(getString(R.string.rate_your_experience_with, driverInfo.getFirstName()));
                    } else {
                        mRateTitle.setText(getString(R.string.rate_your_experience));
                    }
                }
            }

            // This block runs after the driver title is set, so a rated ride always ends up titled
            // "driver rated".
            if (mRide.isRatedByRider()) {
                int rating = RatingUtils.getRating(mRide.getId());
                // A stored value of -1 hides the bar entirely.
                if (rating == -1) {
                    mRateView.setVisibility(View.GONE);
                } else {
                    mRateView.setVisibility(View.VISIBLE);
                    // The stored value is halved for the star bar, so a stored 7 shows 3.5 stars.
                    mRateView.setRating((float) rating / 2);
                }
                // Removing the touch listener turns the bar into a display only, so a rated ride
                // can't open the rating dialog again.
                mRateView.setOnTouchListener(null);
                mRateTitle.setText(getString(R.string.driver_rated));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cv_ride_confirmed_complete_tip) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_add_tip_button_clicked));
            // Tipping is refused once the payment status is Complete; the analytics event is still
            // tracked before the check.
            if (isRideCharged()) {
                showCantTipMessage();
            } else {
                showTipDialog();
            }
        } else if (viewId == R.id.b_ride_confirmed_complete) {
            // Starts the finish checks with the tip prompt enabled.
            checkRideFinished(false);
        }
    }

    /**
     * Cancels the requests tagged with this fragment. The tip, rating and metadata requests carry
     * their session callback as tag, so they finish after the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Cancel request queue when fragment is stopping
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * True only when a transaction exists and its status equals the Complete payment status value.
     */
    private boolean isRideCharged() {
        return mRide != null && mRide.getTransaction() != null &&
                mRide.getTransaction().getStatus() == Transaction.PaymentStatus.Complete.getValue();
    }

    /**
     * Requires mRide to be non-null, since it is read without a check. Prompts are skipped when
     * the fragment isn't resumed, and the ride then stays open.
     */
    private void checkRideFinished(final boolean ignoreTip) {
        Transaction transaction = mRide.getTransaction();
        // The && binds tighter than ||. The tip prompt shows when there is no transaction at all,
        // or when the tip is zero or below and the payment isn't complete yet. A charged, untipped
        // ride skips it.
        if (!ignoreTip && (transaction == null || transaction.getTip() <= 0 &&
                transaction.getStatus() != Transaction.PaymentStatus.Complete.getValue())) {
            if (getActivity() != null && isResumed()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.ride_not_tipped_title))
                        .setMessage(getString(R.string.ride_not_tipped_message))
                        .setPositiveButton(com.lantara.android.shared.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Answering yes reruns the checks with ignoreTip true, so the flow
                                // moves on to the rating check instead of asking about the tip
                                // again.
                                checkRideFinished(true);
                            }
                        })
                        .setNegativeButton(com.lantara.android.shared.R.string.no, null)
                        .show();
            }
        } else if (mRide.isRatedByRider()) {
            // An already rated ride closes with no further prompt.
            mCallback.onRideComplete();
        } else {
            if (getActivity() != null && isResumed()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.ride_not_rated_title))
                        .setMessage(getString(R.string.ride_not_rated_message))
                        .setPositiveButton(com.lantara.android.shared.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes closes the ride unrated; No leaves the rider on this screen.
                                mCallback.onRideComplete();
                            }
                        })
                        .setNegativeButton(com.lantara.android.shared.R.string.no, null)
                        .show();
            }
        }
    }


    private void doTipRide(final int amount) {
        if (getActivity() != null) {
            // The dialog is passed to validateSession too, and it stays up until the tip request
            // succeeds or fails.
            mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
            mProgressDialog.show();

            SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    // The session callback can arrive after the fragment is detached, in which
                    // case no request is sent.
                    if (getActivity() == null) return;

                    // The tag is this callback, not the fragment, so onStop's cancel leaves the tip
                    // to finish.
                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildTipRideRequest(SessionUtils.getAccessToken(getActivity()), mRide.getId(), amount, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            if (getActivity() != null) {
                                // The analytics properties come from the ride stored by RideUtils,
                                // with the tipped amount added.
                                Map<String, Object> props = AnalyticsHelper.Companion.getInstance().getDefaultProperties(getActivity(), RideUtils.getRide(getActivity()));
                                props.put(getString(R.string.analytics_key_amount), amount);
                                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_tip_added), props);
                                mProgressDialog.dismiss();
                                // Refreshes through the base class after dismissing the dialog;
                                // the tip text changes when onRideUpdated triggers updateUI.
                                doRefreshRide(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() != null) {
                                mProgressDialog.dismiss();
                                ErrorHelper.handleError(getActivity(), error, null);
                            }
                        }
                    }).setTag(this));
                }
            });
        }
    }

    private void doRateDriver(final int stars, final String comment) {
        if (getActivity() != null) {
            mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
            mProgressDialog.show();

            SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() == null) return;

                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildRateDriverRequest(SessionUtils.getAccessToken(getActivity()), mRide.getId(), stars, comment, new Response.Listener<Rating>() {
                        @Override
                        public void onResponse(Rating response) {
                            if (getActivity() != null) {
                                // The stored value is what updateUI later halves for the star bar,
                                // taken from the server response rather than the submitted stars.
                                int ratingReceived = response.getRating();

                                // Store the rating locally on the client.
                                RatingUtils.setRating(mRide.getId(), ratingReceived);

                                // A low score (3 or less) or a high score (9 or more) keeps the
                                // progress dialog up, because doGetUserMetadata dismisses it.
                                // Middle scores dismiss it here, since no follow-up request is
                                // made.
                                if (ratingReceived <= 3) {
                                    doGetUserMetadata(DIALOG_DRIVER_PREFERENCE_REJECTED);
                                } else if (ratingReceived >= 9) {
                                    doGetUserMetadata(DIALOG_DRIVER_PREFERENCE_PREFERRED);
                                } else {
                                    mProgressDialog.dismiss();
                                }
                                // The refresh is started in every success case, alongside any
                                // metadata request.
                                doRefreshRide(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() != null) {
                                mProgressDialog.dismiss();
                                ErrorHelper.handleError(getActivity(), error, null);
                            }
                        }
                    }).setTag(this));
                }
            });
        }
    }

    /**
     * Called only from the preference dialog callback, with one list already containing the
     * driver.
     */
    private void doUpdateUserMetadata(final UserMetadata.UserMetadataUpdateParams params) {
        if (getActivity() != null) {
            mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
            mProgressDialog.show();

            SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() == null) return;

                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildUpdateUserMetadataRequest(SessionUtils.getAccessToken(getActivity()), params, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            if (getActivity() != null) {
                                mProgressDialog.dismiss();
                                Toast.makeText(getActivity(), getString(R.string.driver_preference_updated), Toast.LENGTH_SHORT).show();
                                // Refreshes after the toast, so the summary redraws with the
                                // latest ride.
                                doRefreshRide(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() != null) {
                                mProgressDialog.dismiss();
                                ErrorHelper.handleError(getActivity(), error, null);
                            }
                        }
                    }).setTag(this));
                }
            });
        }
    }

    /**
     * No new progress dialog is built. It relies on the one doRateDriver showed and dismisses it
     * on both outcomes.
     */
    private void doGetUserMetadata(final String preferenceType) {
        if (getActivity() != null) {
            SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() == null) return;
                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetUserMetadataRequest(SessionUtils.getAccessToken(getActivity()), new Response.Listener<UserMetadata>() {
                        @Override
                        public void onResponse(UserMetadata userMetadata) {
                            if (getActivity() != null) {
                                mProgressDialog.dismiss();
                                // The metadata is kept, and the dialog shown, only when the driver
                                // isn't yet in the list for this type. Otherwise the rating ends
                                // quietly.
                                if (userMetadata != null && shouldShowDriverPreferenceDialog(userMetadata.getPreferredDrivers(), userMetadata.getRejectedDrivers(), preferenceType)) {
                                    // Must be set before showing the dialog, because its confirm
                                    // callback reads mUserMetadata.
                                    mUserMetadata = userMetadata;
                                    showDriverPreferencesDialog(preferenceType);
                                }
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() != null) {
                                mProgressDialog.dismiss();
                                ErrorHelper.handleError(getActivity(), error, null);
                            }
                        }
                    }).setTag(this));
                }
            });
        }
    }

    /**
     * Returns false when the driver id is unknown or when the type matches neither constant.
     * Otherwise it returns true only if the driver is not already in the matching list (a null
     * list holds none), which avoids prompting twice for the same driver.
     */
    private boolean shouldShowDriverPreferenceDialog(List<User> preferredDrivers, List<User> rejectedDrivers, String preferenceType) {
        if (mRide.getAcceptedDriver() == null || mRide.getAcceptedDriver().getDriver() == null || mRide.getAcceptedDriver().getDriver().getDriver() == null) {
            return false;
        }

        boolean shouldShowDialog = false;
        List<User> drivers = null;
        String driverId = mRide.getAcceptedDriver().getDriver().getDriver();

        // A list the metadata doesn't have yet holds no driver.
        if (preferenceType.equals(DIALOG_DRIVER_PREFERENCE_PREFERRED)) {
            drivers = preferredDrivers != null ? preferredDrivers : new ArrayList<User>();
        } else if (preferenceType.equals(DIALOG_DRIVER_PREFERENCE_REJECTED)) {
            drivers = rejectedDrivers != null ? rejectedDrivers : new ArrayList<User>();
        }

        if (drivers != null) {
            shouldShowDialog = true;
            // For example, with driver id d1 and a list holding ids d0 and d1, the loop hits d1
            // and the result is false.
            for (User user : drivers) {
                if (user.getId().equals(driverId)) {
                    shouldShowDialog = false;
                    break;
                }
            }
        }
        return shouldShowDialog;
    }

    private void showTipDialog() {
        // The tip dialog opens only with a transaction, pricing and currency. It is given the
        // subtotal and the current tip as its starting values.
        if (getActivity() != null && mRide != null && mRide.getTransaction() != null
                && mRide.getPricing() != null && mRide.getPricing().getCurrency() != null) {
            Transaction transaction = mRide.getTransaction();
            String currencyCode = mRide.getPricing().getCurrency();
            TipDialog.newInstance(transaction.getSubtotal(), transaction.getTip(), currencyCode).show(getActivity().getSupportFragmentManager(), "tipDialog");
        }
    }

    private void showRatingDialog() {
        if (getActivity() != null) {
            RatingDialog dialog = RatingDialog.newInstance(mRide.getId());
            // Making this fragment the target lets the dialog deliver onSubmit back here; getId()
            // serves as the request code.
            dialog.setTargetFragment(this, getId());
            dialog.show(getActivity().getSupportFragmentManager(), RatingDialog.class.getSimpleName());
        }
    }

    private void showCantTipMessage() {
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), getString(R.string.error_tip_ride_charged), Toast.LENGTH_SHORT).show();
    }

    private void showChargesDialog(List<LineItem> lineItems) {
        // A plain list dialog built from the line items, with a null item listener and no buttons.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.other_charges))
                .setAdapter(new LineItemAdapter(getActivity(), lineItems), null)
                .show();
    }

    /**
     * Builds the breakdown in a fixed order: each surcharge by its description, then waiting,
     * tolls, fees and tax. Amounts of zero or below are skipped. For example, waiting 0, tolls 150
     * and tax 30 yield two rows, tolls then tax.
     */
    private List<LineItem> getChargeLineItems(Transaction transaction, String currencyCode) {
        List<LineItem> items = new ArrayList<>();
        if (transaction != null) {
            if (transaction.getSurcharges() != null && !transaction.getSurcharges().isEmpty()) {
                for(Surcharge surcharge : transaction.getSurcharges()) {
                    items.add(LineItem.create(surcharge.getDescription(), TextUtils.formatPriceAsString(surcharge.getAmount(), currencyCode)));
                }
            }
            if (transaction.getWaiting() > 0) {
                items.add(LineItem.create(getString(R.string.waiting_time), TextUtils.formatPriceAsString(transaction.getWaiting(), currencyCode)));
            }
            if (transaction.getTolls() > 0) {
                items.add(LineItem.create(getString(R.string.tolls), TextUtils.formatPriceAsString(transaction.getTolls(), currencyCode)));
            }
            if (transaction.getFee() > 0) {
                items.add(LineItem.create(getString(R.string.fees), TextUtils.formatPriceAsString(transaction.getFee(), currencyCode)));
            }
            if (transaction.getTax() > 0) {
                items.add(LineItem.create(getString(R.string.tax), TextUtils.formatPriceAsString(transaction.getTax(), currencyCode)));
            }
        }

        return items;
    }

    private void showDriverPreferencesDialog(String type) {
        // The type is recorded before the dialog is built, so the confirm callback knows which
        // list to update.
        mPreferenceType = type;
        // Any type other than preferred gets the rejected message.
        String message = getString(mPreferenceType.equals(DIALOG_DRIVER_PREFERENCE_PREFERRED)? R.string.set_driver_preference_preferred_message: R.string.set_driver_preference_rejected_message);
        // Nothing is shown when the fragment isn't resumed, although mPreferenceType has already
        // been updated.
        if (getActivity() != null && isResumed()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.set_driver_preference) + getString(com.lantara.android.shared.R.string.symbol_question))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.set_preference), mSetDriverPreferenceDialogCallback)
                    .setNegativeButton(com.lantara.android.shared.R.string.cancel, null)
                    .show();
        }
    }

    private Drawable getSelectableItemDrawable() {
        int[] attributes = new int[] { androidx.appcompat.R.attr.selectableItemBackground };
        // Resolves the theme's selectableItemBackground to a resource id. The typed array is
        // recycled once the id is read, before the drawable is loaded.
        TypedArray ta = getActivity().obtainStyledAttributes(attributes);
        int drawableFromTheme = ta.getResourceId(0, 0);
        ta.recycle();
        return ContextCompat.getDrawable(getActivity(), drawableFromTheme);
    }

    private int getCharges(Transaction transaction) {
        // Adds the single surcharge total, waiting, tolls, fee and tax. The dialog rows instead
        // list the individual surcharges from getSurcharges.
        return transaction.getSurcharge() + transaction.getWaiting() + transaction.getTolls() + transaction.getFee() + transaction.getTax();
    }
}

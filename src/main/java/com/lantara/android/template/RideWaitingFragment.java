/*
 * Shows a ride that is still waiting for a driver: when it is scheduled for, a status line and
 * icon, and its pickup and destination, plus a menu action that cancels the ride after
 * confirmation. The inherited mRide is drawn by updateUI, once when the views exist and again on
 * every onRideUpdated. A scheduled time still in the future shows date, time and zone with a
 * checkmark; otherwise the fragment shows the "now" texts and animates the status icon. Cancelling
 * validates the session and sends a cancel request, and on success reports completion through the
 * inherited mCallback.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;

import java.util.Calendar;
import java.util.Date;

public class RideWaitingFragment extends BaseRideFragment {
    private TextView mWhenView;
    private TextView mWaitView;
    private TextView mFromView;
    private TextView mToView;
    private ImageView mStatusView;
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_waiting, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu is not called and the cancel item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWhenView = view.findViewById(R.id.tv_ride_waiting_when);
        mWaitView = view.findViewById(R.id.tv_ride_waiting_wait_text);
        mStatusView = view.findViewById(R.id.iv_ride_waiting_status);
        mFromView = view.findViewById(R.id.tv_ride_waiting_from_value);
        mToView = view.findViewById(R.id.tv_ride_waiting_to_value);

        // This is the first fill, run as soon as the view references exist; later changes arrive
        // through onRideUpdated.
        updateUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ride_waiting, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_ride_waiting_cancel) {
            confirmRetractRide();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            // cancelAll(this) reaches only requests tagged with this fragment. The cancel request
            // built in doRetractRide sets no tag, so it is not affected.
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    @Override
    public void onRefreshFailed() {

    }

    @Override
    public void onRideUpdated() {
        // A null activity means the fragment is detached, so there is no screen to update.
        if (getActivity() == null) {
            return;
        }

        updateUI();
    }

    public void updateUI() {
        // With no ride yet, every view keeps its current content.
        if (mRide == null) {
            return;
        }

        Calendar now = Calendar.getInstance();
        if (mRide.getScheduledTime() != null) {
            // The ride's start offset is given in minutes and is converted with
            // minutesToMilliseconds before convertDate applies it to the scheduled time.
            Date convertedDate = DateTimeUtils.convertDate(
                    mRide.getScheduledTime(),
                    DateTimeUtils.minutesToMilliseconds(mRide.getStartTimeUTCOffset()));
            // A future time on an attached fragment takes the scheduled branch. A time at or
            // before now, or a detached fragment, falls to the "now" branch. A null scheduled time
            // skips both, leaving the when, wait and status views unchanged.
            if (convertedDate.getTime() > now.getTimeInMillis() && getActivity() != null) {
                String when = String.format(
                        "%s %s (%s)",
                        DateTimeUtils.formatDate(getActivity(), convertedDate),
                        DateTimeUtils.formatTime(getActivity(), convertedDate),
                        mRide.getStartTimeZone());
                // The text is compared first so that repeated updates with the same value do not
                // reset the TextView.
                if (!mWhenView.getText().toString().contentEquals(when)) {
                    mWhenView.setText(when);
                }
                String waiting = String.format(
                        "%s %s %s",
                        getString(R.string.ride_waiting_text_start),
                        getString(R.string.app_name),
                        getString(R.string.ride_waiting_text_end));
                if (!mWaitView.getText().toString().contentEquals(waiting)) {
                    mWaitView.setText(waiting);
                }
                mStatusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                mStatusView.setBackgroundResource(R.drawable.border_circle);
            } else {
                if (!mWhenView.getText().toString()
                        .contentEquals(getString(com.lantara.android.shared.R.string.now))) {
                    mWhenView.setText(getString(com.lantara.android.shared.R.string.now));
                }

                if (!mWaitView.getText().toString()
                        .contentEquals(getString(com.lantara.android.shared.R.string.contacting_drivers))) {
                    mWaitView.setText(getString(com.lantara.android.shared.R.string.contacting_drivers));
                }

                mStatusView.setImageDrawable(getResources().getDrawable(R.drawable.circle));
                // The animation is loaded and started again on every update that lands in this
                // branch.
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
                mStatusView.startAnimation(animation);
            }
        }
        if (mRide.getFrom() != null) {
            mFromView.setText(mRide.getFrom());
        }
        if (mRide.getTo() != null) {
            // An empty destination shows the na string instead of a blank; a null one leaves the
            // view as it was.
            mToView.setText(mRide.getTo().length() > 0 ? mRide.getTo()
                    : getString(com.lantara.android.shared.R.string.na));
        }
    }

    private void confirmRetractRide() {
        // The dialog is offered only while the fragment is attached and resumed.
        if (getActivity() == null || !isResumed()) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(com.lantara.android.shared.R.string.cancel_ride)
                        .concat(getString(com.lantara.android.shared.R.string.symbol_question)))
                .setMessage(getString(com.lantara.android.shared.R.string.cancel_inactive_ride_message))
                .setPositiveButton(getString(com.lantara.android.shared.R.string.cancel_ride),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doRetractRide();
                            }
                        })
                .setNegativeButton(com.lantara.android.shared.R.string.cancel, null)
                .show();
    }

    private void doRetractRide() {
        if (getActivity() == null) {
            return;
        }

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        // The progress dialog is shown before the session check and is also passed to it. The
        // request listeners dismiss it whether the request succeeds or fails.
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildRiderCancelRideRequest(
                                SessionUtils.getAccessToken(getActivity()),
                                mRide.getId(),
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        mProgressDialog.dismiss();
                                        // The dialog is dismissed first, and then the host is told
                                        // the ride is over through the inherited callback.
                                        mCallback.onRideComplete();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        mProgressDialog.dismiss();
                                        ErrorHelper.handleError(getActivity(), error, null);
                                    }
                                }
                        ));
            }
        });
    }
}

/*
 * Base fragment for ride screens that holds the current ride and refetches it from the server on
 * each resume and on a pull-to-refresh. It loads the initial ride through RideUtils in onCreate
 * and requires the host activity to implement Callback. After each successful fetch it passes the
 * new ride to the subclass through onRideUpdated and to the host through onRideRefreshed; on error
 * it calls onRefreshFailed.
 */
package com.lantara.android.template;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;

public abstract class BaseRideFragment extends Fragment{
    /**
     * Must be implemented by the host activity; onAttach throws ClassCastException otherwise.
     */
    public interface Callback {
        void onRideComplete();

        void onRideRefreshed(RiderRide currentRide);
    }
    protected Callback mCallback;
    protected RiderRide mRide;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRide = RideUtils.getRide(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Rethrown with a message naming the host, so a missing interface is reported at
            // attach time.
            mCallback = (Callback)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout may lack this view, and every use below is null-checked, so the fragment
        // still works without it.
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(com.lantara.creditcardinput.R.color.red_500, com.lantara.android.shared.R.color.blue_500, com.lantara.android.shared.R.color.green_500);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    doRefreshRide(true);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A resume refreshes quietly, since false keeps the spinner hidden, whereas a swipe passes
        // true.
        doRefreshRide(false);
    }

    public void doRefreshRide(final boolean isSwipe) {
        // A refresh needs a held ride. The spinner is shown only for swipes, and the request is
        // queued only after SessionUtils reports a valid session.
        if (mRide != null && (mRide.getId() != null || getActivity() == null)) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(isSwipe);
            }
            SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    // The session check can finish after the fragment is detached, and with no
                    // activity there is no context to build the request.
                    if (getActivity() == null) {
                        return;
                    }

                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetRiderRideRequest(
                            SessionUtils.getAccessToken(getActivity()),
                            mRide.getId(),
                            new Response.Listener<RiderRide>()
                            {
                                @Override
                                public void onResponse(RiderRide ride)
                                {
                                    // Responses that arrive after detach are dropped. On success
                                    // the field is replaced first, so onRideUpdated and the host
                                    // both see the new ride, and then the spinner stops.
                                    if (getActivity() != null) {
                                        mRide = ride;
                                        onRideUpdated();
                                        mCallback.onRideRefreshed(mRide);
                                        if (mSwipeRefreshLayout != null) {
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The error is reported through ErrorHelper before the
                                    // subclass hook, and the spinner stops here as well.
                                    if (getActivity() != null) {
                                        ErrorHelper.handleError(getActivity(), error, null);
                                        onRefreshFailed();
                                        if (mSwipeRefreshLayout != null) {
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                }
                            }
                    ));
                }
            });
        }
    }

    public abstract void onRideUpdated();

    public abstract void onRefreshFailed();
}

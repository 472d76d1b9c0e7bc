/*
 * Shows the rider's past rides as a paged list with pull-to-refresh and more loading as the user
 * scrolls. Each load validates the session first, then queues a request whose offset is the number
 * of rides already held. The response is appended to mRideList, and updateRideHistory pushes the
 * whole list into the adapter, switches the empty notice and, once, shows a miles total. The
 * refresh and scroll listeners check gettingRides so they don't start a load while one is pending.
 * Requests are tagged with the fragment so that onStop can cancel them.
 */
package com.lantara.android.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.utils.FeatureUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RideHistoryFragment extends Fragment {

    /**
     * True from the moment a request is queued until its response or error arrives. Both callbacks
     * reset it, so paging can resume after a failure.
     */
    private boolean gettingRides = false;
    private RideHistoryAdapter mAdapter;
    /**
     * Holds every page received so far, in order. Its size is the offset for the next request, and
     * only a refresh empties it.
     */
    private List<RiderRide> mRideList = new ArrayList<>();
    private ContentLoadingProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mMessage;
    /**
     * Set in onActivityCreated and cleared once the miles text is shown. If the first load returns
     * no rides, it stays set, so a later load that brings rides still computes the total.
     */
    private boolean firstLoad = false;
    /**
     * Gates the miles total in updateRideHistory.
     */
    private boolean hasRewardProgram = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_history, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so the views the callbacks touch already
        // exist when the first load starts.
        hasRewardProgram = FeatureUtils.shouldShowThirdPartyDrivers(getActivity());
        firstLoad = true;
        doGetRideHistory();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the setTag(this) on each ride request, so responses for a stopped fragment are
        // dropped.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(
                com.lantara.creditcardinput.R.color.red_500,
                com.lantara.android.shared.R.color.blue_500,
                com.lantara.creditcardinput.R.color.green_500
        );

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // While a load is in flight the refresh is ignored, and the spinner stops
                        // when that load's callback runs.
                        if(!gettingRides) {
                            // A refresh loads the list again from its first ride.
                            mRideList.clear();
                            doGetRideHistory();
                        }
                    }
                }
        );

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // No rides yet means the first load is still pending or returned nothing, so
                // scrolling triggers no paging.
                if(mRideList == null || mRideList.size() == 0) return;
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // With 20 rides held, reaching position 19 (19 >= 19) requests the next page with
                // offset 20.
                if(lastVisibleItemPosition >= mRideList.size() - 1 && !gettingRides) doGetRideHistory();
            }
        });
        mAdapter = new RideHistoryAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        mMessage = view.findViewById(R.id.message);
        mProgressBar = view.findViewById(R.id.progress);
    }

    private void showNotice() {
        mMessage.setVisibility(View.VISIBLE);
        // Only calls setText when the text differs, which skips a redundant update on repeated
        // empty results.
        if (!mMessage.getText().toString().contentEquals(getString(R.string.no_rides_received_title)))
            mMessage.setText(getString(R.string.no_rides_received_title));
    }

    private void hideNotice() {
        mMessage.setVisibility(View.GONE);
    }

    private void updateRideHistory() {
        // The full accumulated list is passed each time, not just the newest page.
        mAdapter.updateData(mRideList);
        if(mRideList.size() > 0) {
            hideNotice();
            // getView() can be null when a response arrives after the view is destroyed.
            if(hasRewardProgram && firstLoad && getView() != null) {
                firstLoad = false;
                // The total starts at 2000, and each ride's transaction amount is divided by 100
                // and added with its fraction dropped. For example, amounts 1250 and 399 give 2000
                // + 12 + 3 = 2015.
                int totalMiles = 2000;
                for(Ride ride : mRideList) {
                    if(ride.getTransaction() != null) totalMiles += ride.getTransaction().getAmount()/100;
                }
                TextView miles = getView().findViewById(R.id.ride_history_textview_miles);
                miles.setText(getString(R.string.message_yaymiles, totalMiles));
                miles.setVisibility(View.VISIBLE);
            }
        } else {
            showNotice();
        }
    }

    public void doGetRideHistory() {
        // A detached fragment has no context for the session check, so the call does nothing.
        if(getActivity() == null) return;
        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Checked again because the fragment may have detached while the session was being
                // validated.
                if(getActivity() == null) return;
                gettingRides = true;
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildGetRideHistoryRiderRequest(
                                SessionUtils.getAccessToken(getActivity()), mRideList.size(),
                                new Response.Listener<List<RiderRide>>() {
                                    @Override
                                    public void onResponse(List<RiderRide> rides) {
                                        if(getActivity() == null) return;
                                        gettingRides = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mProgressBar.hide();
                                        // A null page appends nothing, but the list and notice are
                                        // still refreshed below.
                                        if(rides != null) mRideList.addAll(rides);
                                        updateRideHistory();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if(getActivity() == null) return;
                                        // On error the rides already shown and the notice are left
                                        // as they were.
                                        ErrorHelper.handleError(getActivity(), error, null);
                                        gettingRides = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mProgressBar.hide();
                                    }
                                })
                            .setTag(this));
            }
        });
    }
}

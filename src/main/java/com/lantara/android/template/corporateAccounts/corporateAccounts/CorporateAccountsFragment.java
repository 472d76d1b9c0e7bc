/*
 * Shows the session's corporate accounts in a swipe-to-refresh list with three view states: a
 * progress bar while loading, the list when accounts arrive, or a message when the list is empty
 * or the request fails. doGetCorporateAccounts builds a request carrying the session access token
 * and queues it with Volley, and its listeners pick the state and fill the adapter. onViewCreated
 * must run before any load, because it creates the adapter and finds the views the state methods
 * touch. Loads start when the activity is created, on every resume, and on each pull-to-refresh.
 */
package com.lantara.android.template.corporateAccounts.corporateAccounts;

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
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;

import java.util.ArrayList;
import java.util.List;

public class CorporateAccountsFragment extends Fragment {

  private ContentLoadingProgressBar mProgressBar;
  private SwipeRefreshLayout mSwipeRefreshLayout;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(com.lantara.android.shared.R.layout.lantara_swipe_list, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // A fresh adapter is made for each view, so a recreated view starts empty until the next
    // response arrives.
    mAdapter = new CorporateAccountsAdapter();
    mProgressBar = view.findViewById(R.id.progress);
    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Tells the RecyclerView that its own size does not depend on the adapter's contents, so data
    // changes need not relayout the whole list.
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(mAdapter);
    mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A pull-to-refresh passes false so the list stays visible and the swipe spinner, not the
        // progress bar, shows the reload.
        doGetCorporateAccounts(false);
      }
    });
    mErrorView = view.findViewById(R.id.message);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only this first load shows the progress bar. On first display, onResume follows and queues
    // another request without it.
    doGetCorporateAccounts(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    doGetCorporateAccounts(false);
  }

  /**
   * When progress is true, the list and message are hidden behind the progress bar first. When
   * false, the current state stays on screen until a response arrives.
   */
  private void doGetCorporateAccounts(boolean progress) {
    if (progress) {
      showLoading();
    }
    if (getActivity() == null) {
      return;
    }
    VolleyHelper volleyHelper = VolleyHelper.getInstance(getActivity());
    final String accessToken = SessionUtils.getAccessToken(getActivity());

    volleyHelper.addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetCorporateAccountsRequest(accessToken,
      new Response.Listener<List<CorporateAccount>>() {
        @Override
        public void onResponse(List<CorporateAccount> response) {
          // Responses can arrive after the fragment has detached, when touching its resources
          // would fail, so late results are dropped.
          if (getActivity() == null) {
            return;
          }
          // An empty response is shown as the no-accounts message rather than as a blank list.
          if (!response.isEmpty()) {
            showContent();
            mAdapter.replaceData(response);
          } else {
            showNoCorporateAccounts();
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          if (getActivity() == null) {
            return;
          }
          // The load-error message replaces the list; rows from an earlier response stay in the
          // adapter but are hidden.
          showLoadingCorporateAccountsError();
          ErrorHelper.handleError(getActivity(), error);
        }
      }
    ));
  }

  private void showContent() {
    mProgressBar.hide();
    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    mSwipeRefreshLayout.setRefreshing(false);
    mErrorView.setVisibility(View.GONE);
  }

  private TextView mErrorView;

  /**
   * Shared by the empty and failure states: it hides the list container, stops the refresh spinner
   * and shows the text in its place.
   */
  private void showError(String errorText) {
    mProgressBar.hide();
    mSwipeRefreshLayout.setVisibility(View.GONE);
    mSwipeRefreshLayout.setRefreshing(false);
    mErrorView.setText(errorText);
    mErrorView.setVisibility(View.VISIBLE);
  }

  private CorporateAccountsAdapter mAdapter;

  /**
   * The refresh spinner is left as it is, since the whole swipe layout is hidden anyway.
   */
  private void showLoading() {
    mProgressBar.show();
    mSwipeRefreshLayout.setVisibility(View.GONE);
    mErrorView.setVisibility(View.GONE);
  }

  private void showNoCorporateAccounts() {
    // Clears old rows so the hidden list no longer holds accounts from an earlier response.
    mAdapter.replaceData(new ArrayList<>());
    showError(getString(R.string.error_no_accounts));
  }

  private void showLoadingCorporateAccountsError() {
    showError(getString(R.string.error_loading_accounts));
  }

  public static CorporateAccountsFragment newInstance() {
    return new CorporateAccountsFragment();
  }

}

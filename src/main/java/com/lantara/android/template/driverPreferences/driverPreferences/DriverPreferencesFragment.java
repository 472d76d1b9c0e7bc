/*
 * Loads the user metadata when the activity is created and on each swipe refresh, and shows its
 * preferred and rejected drivers in DriverPreferencesAdapter. A deletion is saved by sending one
 * updated list. Every request first passes SessionUtils.validateSession and is tagged with the
 * fragment, so onStop can cancel it. Each callback checks getActivity(), because it may arrive
 * after the fragment has been detached. mUserMetadata holds the last answer, and deletions are
 * computed from it.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rider's preferred and blocked drivers from the user metadata. Deleting one sends the
 * list it was in without that driver, and the server's answer is shown again.
 */
public class DriverPreferencesFragment extends Fragment {

  private ContentLoadingProgressBar mProgressBar;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private DriverPreferencesAdapter mAdapter;
  /**
   * A new dialog is built for each deletion and dismissed by that request's callbacks.
   */
  private ProgressDialog mProgressDialog;
  /**
   * Null until the first metadata answer; deletions wait for it.
   */
  private UserMetadata mUserMetadata;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The shared swipe-list layout supplies the progress bar, list and refresh view that
    // onViewCreated looks up.
    return inflater.inflate(com.lantara.android.shared.R.layout.lantara_swipe_list, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The adapter casts the activity to its Callback, so the hosting activity gets the row clicks.
    mAdapter = new DriverPreferencesAdapter(getActivity());
    mProgressBar = view.findViewById(R.id.progress);
    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(mAdapter);
    mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
    // A pull fetches the metadata again; both request callbacks stop the refresh spinner.
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        doGetUserMetadata();
      }
    });
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // mProgressBar is set in onViewCreated, which runs before this method, so the bar exists here.
    mProgressBar.show();
    doGetUserMetadata();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancels every request tagged with this fragment, so their callbacks do not run against a
    // stopped screen.
    if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
      VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
    }
  }

  private void doGetUserMetadata() {
    // A detached fragment fetches nothing.
    if (getActivity() == null) {
      return;
    }
    SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
      @Override
      public void onSessionValid() {
        // The session check may answer after detachment, so the activity is checked again.
        if (getActivity() == null) {
          return;
        }
        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
          RequestHelper.getInstance(getActivity()).BuildGetUserMetadataRequest(
            SessionUtils.getAccessToken(getActivity()),
            new Response.Listener<UserMetadata>() {
              @Override
              public void onResponse(UserMetadata response) {
                if (getActivity() == null) {
                  return;
                }
                // Both indicators are stopped, whichever one the fetch was started with.
                mProgressBar.hide();
                mSwipeRefreshLayout.setRefreshing(false);
                showUserMetadata(response);
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                  return;
                }
                mProgressBar.hide();
                mSwipeRefreshLayout.setRefreshing(false);
                // On failure, mUserMetadata and the list keep their previous contents.
                ErrorHelper.handleError(getActivity(), error);
              }
            }
          ).setTag(this));
      }
    });
  }

  /**
   * Removes the driver from whichever list holds it and saves that list. A driver in neither list,
   * or a call before the metadata has loaded, does nothing.
   */
  public void doDeleteDriverPreference(User user) {
    if (mUserMetadata == null || getActivity() == null) {
      return;
    }

    // Only one of the two lists is filled in below.
    final UserMetadata.UserMetadataUpdateParams params = new UserMetadata.UserMetadataUpdateParams();
    // Both lists are computed; a null result means the driver was not in that list.
    List<User> preferredDrivers = withoutUser(mUserMetadata.getPreferredDrivers(), user);
    List<User> rejectedDrivers = withoutUser(mUserMetadata.getRejectedDrivers(), user);
    // Preferred wins: a driver in both lists is removed only from the preferred list in this
    // request. For example, preferred [A, B] and rejected [B] with B deleted sends only preferred
    // [A].
    if (preferredDrivers != null) {
      params.preferredDrivers = preferredDrivers;
    } else if (rejectedDrivers != null) {
      params.rejectedDrivers = rejectedDrivers;
    } else {
      return;
    }

    // The dialog is built only once there is something to send, so a deletion that changes nothing
    // shows nothing.
    mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
    mProgressDialog.show();

    SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
      @Override
      public void onSessionValid() {
        if (getActivity() == null) {
          return;
        }
        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
          RequestHelper.getInstance(getActivity()).BuildUpdateUserMetadataRequest(
            SessionUtils.getAccessToken(getActivity()),
            params,
            new Response.Listener<UserMetadata>() {
              @Override
              public void onResponse(UserMetadata response) {
                if (getActivity() == null) {
                  return;
                }
                mProgressDialog.dismiss();
                // The server's answer replaces mUserMetadata, so the next deletion starts from the
                // saved lists.
                showUserMetadata(response);
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                  return;
                }
                mProgressDialog.dismiss();
                ErrorHelper.handleError(getActivity(), error);
              }
            }
          ).setTag(this));
      }
    });
  }

  /**
   * The adapter keeps its old list for a null one, so missing lists are passed as empty.
   */
  private void showUserMetadata(UserMetadata userMetadata) {
    // A null answer leaves the previous lists and mUserMetadata in place.
    if (userMetadata == null) {
      return;
    }
    mUserMetadata = userMetadata;
    mAdapter.updateData(
      userMetadata.getPreferredDrivers() != null ?
        userMetadata.getPreferredDrivers() : new ArrayList<User>(),
      userMetadata.getRejectedDrivers() != null ?
        userMetadata.getRejectedDrivers() : new ArrayList<User>());
  }

  /**
   * A copy of drivers without the given user (matched by id), or null when the user is not in it.
   */
  private static List<User> withoutUser(List<User> drivers, User user) {
    // A missing list holds no driver, so it reads as not found.
    if (drivers == null) {
      return null;
    }
    List<User> remaining = new ArrayList<>();
    for (User driver : drivers) {
      // Matches the same instance or an equal non-null id; with a null id, only the instance
      // itself matches. Every entry with that id is dropped, duplicates included.
      if (driver != user && (user.getId() == null || !user.getId().equals(driver.getId()))) {
        remaining.add(driver);
      }
    }
    // Comparing sizes tells whether anything was removed: [A, B] without B gives [A], and [A]
    // without C gives null.
    return remaining.size() < drivers.size() ? remaining : null;
  }

}

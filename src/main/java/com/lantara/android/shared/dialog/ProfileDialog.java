/*
 * Shows a user's profile in a dialog without a title: the photo and name, plus, for the signed-in
 * user, the email, the phone number and an edit button that calls back to the host activity. The
 * user travels as Gson JSON in the arguments and is restored in onCreate. onViewCreated then calls
 * updateUI, which, for drivers, starts a session check and a network request whose ratings are
 * averaged into the rating bar. Requests are tagged with the dialog and cancelled in onStop.
 */
package com.lantara.android.shared.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.R;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.google.gson.Gson;

import java.util.List;

@SuppressLint("ValidFragment")
public class ProfileDialog extends DialogFragment {

  public static final String TAG = LogUtils.makeLogTag(ProfileDialog.class);

  public interface Callback {
    void onEditProfile();
  }

  private User mUser;
  /**
   * The host activity this dialog was attached to, set in onAttach.
   */
  private Callback mCallback;
  private CircleImageView ivProfile;
  private TextView tvName, mEmailView, mPhoneView;
  private RatingBar mRatingView;
  /**
   * Read from the arguments; when true the rating bar is shown and ratings are fetched: driver
   * ratings for the signed-in user, rider ratings for anyone else.
   */
  private boolean isDriver;
  private Button mEditView;

  /**
   * Attached to the edit button only on the signed-in user's own profile and cleared otherwise.
   */
  private View.OnClickListener mEditClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      mCallback.onEditProfile();
    }
  };

  /**
   * The User is serialized to JSON because the argument Bundle holds strings, not arbitrary
   * objects; onCreate reverses this with the same class.
   */
  public static ProfileDialog newInstance(User user, boolean isDriver) {
    ProfileDialog profileDialog = new ProfileDialog();
    Bundle args = new Bundle();
    Gson gson = new Gson();
    String userJson = gson.toJson(user);
    args.putString("com.lantara.android.extra.USER", userJson);
    args.putBoolean("EXTRA_ISDRIVER", isDriver);
    profileDialog.setArguments(args);
    return profileDialog;
  }

  private void updateUI() {
    // With no photo URL, Glide is not called and the image view keeps its layout image; a failed
    // load falls back to the same big profile icon.
    if (!TextUtils.isEmpty(mUser.getPhoto())) {
      Glide.with(getActivity())
          .load(mUser.getPhoto())
          .apply(new RequestOptions()
                  .placeholder(R.drawable.ic_profile_big)
                  .error(R.drawable.ic_profile_big))
          .into(ivProfile);
    }
    // Own profile shows the full name and contact details; anyone else's shows only the first
    // name, with the email and phone views hidden.
    if (UserUtils.isCurrentUser(getActivity(), mUser.getId())) {
      tvName.setText(mUser.getFirstName() + " " + mUser.getLastName());
      if (mEditView.getVisibility() != View.VISIBLE) {
        mEditView.setVisibility(View.VISIBLE);
      }
      mEditView.setOnClickListener(mEditClickListener);
      // A null email or phone leaves that view's layout text in place rather than clearing it.
      if (mUser.getEmail() != null) {
        mEmailView.setText(mUser.getEmail());
      }
      if (mUser.getPhone() != null) {
        mPhoneView.setText(mUser.getPhone());
      }
    } else {
      tvName.setText(mUser.getFirstName());
      if (mEditView.getVisibility() != View.GONE) {
        mEditView.setVisibility(View.GONE);
      }
      mEditView.setOnClickListener(null);
      mEmailView.setVisibility(View.GONE);
      mPhoneView.setVisibility(View.GONE);
    }
    if (isDriver) {
      mRatingView.setVisibility(View.VISIBLE);
      if (UserUtils.isCurrentUser(getActivity(), mUser.getId())) {
        doGetDriverRatings();
      } else {
        mEditView.setVisibility(View.GONE);
        doGetRiderRatings();
      }
    }
  }

  private void doGetRiderRatings() {
    if (getActivity() == null) { return; }
    // The request is queued only once the session check reports valid; that callback may arrive
    // after the dialog is detached, so the activity is checked again before use.
    SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
      @Override
      public void onSessionValid() {
        if (getActivity() == null) { return; }
        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
            RequestHelper.getInstance(getActivity()).BuildGetRatingsRiderRequest(
                SessionUtils.getAccessToken(getActivity()),
                mUser.getId(),
                new Response.Listener<List<Rating>>() {
                  @Override
                  public void onResponse(List<Rating> ratingList) {
                    doCalculateRating(ratingList);
                  }
                },
                new Response.ErrorListener() {
                  // Failures are ignored, leaving the rating bar at whatever value it already
                  // shows.
                  @Override
                  public void onErrorResponse(VolleyError error) {
                  }
                })
                .setTag(ProfileDialog.this));
      }
    });
  }

  private void doGetDriverRatings() {
    if (getActivity() == null) { return; }
    SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
      @Override
      public void onSessionValid() {
        if (getActivity() == null) { return; }
        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
            RequestHelper.getInstance(getActivity()).BuildGetRatingsDriverRequest(
                SessionUtils.getAccessToken(getActivity()),
                mUser.getId(),
                new Response.Listener<List<Rating>>() {
                  @Override
                  public void onResponse(List<Rating> ratingList) {
                    doCalculateRating(ratingList);
                  }
                },
                new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                  }
                })
                .setTag(ProfileDialog.this));
      }
    });
  }

  /**
   * Example: ratings 5, 4 and 4 sum to 13, integer division gives an average of 4, and the bar is
   * set to 2; a null or empty list leaves the bar unchanged.
   */
  private void doCalculateRating(List<Rating> ratingList) {
    if (ratingList == null || ratingList.size() <= 0) { return; }
    int totalRating = 0;
    for (Rating rating : ratingList) {
      totalRating += rating.getRating();
    }
    int avgRating = 0;
    if (ratingList.size() > 0) {
      avgRating = totalRating / ratingList.size();
    }
    // the bar shows half of the average rating
    mRatingView.setRating(avgRating / 2);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mCallback = (Callback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement Callbacks");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Gson gson = new Gson();
    String userJson = getArguments().getString("com.lantara.android.extra.USER");
    mUser = gson.fromJson(userJson, User.class);
    isDriver = getArguments().getBoolean("EXTRA_ISDRIVER");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.dialog_profile, container, false);
    tvName = rootView.findViewById(R.id.tv_profile_name_value);
    mEmailView = rootView.findViewById(R.id.tv_profile_email);
    mPhoneView = rootView.findViewById(R.id.tv_profile_phone);
    // Formats the phone number as updateUI sets it, following the device locale's conventions.
    mPhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    ivProfile = rootView.findViewById(R.id.iv_profile_pic);
    mEditView = rootView.findViewById(R.id.b_profile_edit);
    mRatingView = rootView.findViewById(R.id.rb_profile);
    // requestFeature must run before the window's content is set, which DialogFragment does only
    // after onCreateView returns.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return rootView;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancelling by tag drops pending rating requests, so their listeners do not run after the
    // dialog has stopped.
    if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
      VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(ProfileDialog.this);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // updateUI runs here because it needs the views found in onCreateView.
    updateUI();
  }
}

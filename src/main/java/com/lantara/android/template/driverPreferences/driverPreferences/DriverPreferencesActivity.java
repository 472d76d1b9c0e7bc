/*
 * Screen for a user's preferred and blocked drivers. Tapping a driver row in the adapter calls
 * onDriverClicked here, which remembers that driver and asks for confirmation in a dialog.
 * Confirming passes the remembered driver to doDeleteDriverPreference on the
 * DriverPreferencesFragment in the layout; cancelling only closes the dialog.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lantara.android.sdk.model.User;
import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;

/**
 * Activity for managing a users preferred drivers.
 */
public class DriverPreferencesActivity extends BaseActivity implements DriverPreferencesAdapter.Callback {

  /**
   * The driver from the latest tap, read when the dialog's delete button is pressed.
   */
  private User mSelectedUser;
  private DialogInterface.OnClickListener mDeleteDriverPreferenceDialogCallback =
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The fragment is looked up at click time rather than kept in a field, so one recreated by
        // the system is still found.
        Fragment fragment =
          getSupportFragmentManager().findFragmentById(
            R.id.dr_driver_preferences_fragment);
        if (fragment != null && fragment instanceof DriverPreferencesFragment) {
          DriverPreferencesFragment driverPreferencesFragment = (DriverPreferencesFragment)
            fragment;
          driverPreferencesFragment.doDeleteDriverPreference(mSelectedUser);
        }
      }
    };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_driver_preferences);
  }

  @Override
  public void onDriverClicked(User user) {
    mSelectedUser = user;
    // Showing a dialog from a finishing activity can leak its window, so the prompt is skipped
    // then.
    if (!isFinishing()) {
      new AlertDialog.Builder(this)
        .setTitle(getString(R.string.delete_driver_preference)
          .concat(getString(com.lantara.android.shared.R.string.symbol_question)))
        .setMessage(getString(R.string.delete_driver_preference_message))
        .setPositiveButton(getString(R.string.delete), mDeleteDriverPreferenceDialogCallback)
        .setNegativeButton(com.lantara.android.shared.R.string.cancel, null)
        .show();
    }
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    setToolbarBack();
  }

}

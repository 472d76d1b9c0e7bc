/*
 * Asks for an email address, prefilled from the argument, and hands whatever the field holds on OK
 * to the host activity's onResetPassword; cancel just dismisses. The soft keyboard is requested as
 * the dialog appears.
 */
package com.lantara.android.shared.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lantara.android.shared.R;

public class ResetPasswordDialog extends DialogFragment {

  public interface Callback {
    void onResetPassword(String sEmail);
  }

  private static final String EXTRA_EMAIL = "extra_email";

  private String sEmail;
  private EditText etEmail;
  /**
   * Static, so it is shared by every instance and holds the activity attached most recently.
   */
  private static Callback mCallback;

  /**
   * email must not be null, since onCreateDialog reads its length; pass an empty string for no
   * prefill.
   */
  public static ResetPasswordDialog newInstance(String email) {
    ResetPasswordDialog resetPasswordDialog = new ResetPasswordDialog();
    Bundle args = new Bundle();
    args.putString(EXTRA_EMAIL, email);
    resetPasswordDialog.setArguments(args);
    return resetPasswordDialog;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement Callback fails here at attach time rather than on the first
      // OK tap.
      mCallback = (Callback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement Callbacks");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View contentView = inflater.inflate(R.layout.dialog_reset_password, null);
    sEmail = getArguments().getString(EXTRA_EMAIL);
    etEmail = contentView.findViewById(R.id.et_reset_email_value);
    // An empty email skips the append and leaves the field empty.
    if (sEmail.length() > 0) {
      etEmail.append(sEmail);
    }
    etEmail.requestFocus();
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.reset_password)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The field's current text, edited or not and possibly empty, is what reaches the
            // callback; no format check is made here.
            sEmail = etEmail.getText().toString();
            mCallback.onResetPassword(sEmail);
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .setView(contentView)
        .create();
  }
}

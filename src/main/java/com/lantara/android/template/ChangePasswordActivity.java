/*
 * Screen that changes the signed-in user's password. The save button checks the fields locally,
 * then a progress dialog covers a session check and a Volley change-password request. Success
 * shows a toast and closes the screen; failure dismisses the dialog and reports the error. The
 * request is tagged with the activity so onStop can cancel it.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;

public class ChangePasswordActivity extends BaseActivity {
    private EditText etCurrent;
    private EditText etNew;
    private EditText etConfirm;
    private ProgressDialog mProgressDialog;

    /**
     * Only the new password is checked: it needs at least 6 characters and must equal the
     * confirmation, while the current one is sent as typed. Example: a new password of "abc12" (5
     * characters), or "abc123" against a confirmation of "abc124", shows the invalid-password
     * dialog and sends nothing.
     */
    private void verifyValues() {
        final String current = this.etCurrent.getText().toString();
        final String newPassword = this.etNew.getText().toString();
        final String confirm = this.etConfirm.getText().toString();

        if (newPassword.length() >= 6 && confirm.contentEquals(newPassword)) {
            doChangePassword(current, newPassword);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(com.lantara.android.shared.R.string.invalid_password))
                    .setMessage(getString(com.lantara.android.shared.R.string.invalid_password_text))
                    .setPositiveButton(com.lantara.android.shared.R.string.ok, null)
                    .show();
        }
    }

    private void doChangePassword(final String current, final String newPassword) {
        // Shown before the session check, and dismissed only in the two response listeners below.
        mProgressDialog = DialogUtils.BuildProgressDialog(this, getString(com.lantara.android.shared.R.string.changing_password));
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Tagging the request with setTag(this) lets onStop cancel it through
                // cancelAll(this).
                VolleyHelper.getInstance(ChangePasswordActivity.this).addToRequestQueue(RequestHelper.getInstance(ChangePasswordActivity.this).BuildChangePasswordRequest(
                        SessionUtils.getAccessToken(ChangePasswordActivity.this),
                        current,
                        newPassword,
                        new Response.Listener<User>() {
                            @Override
                            public void onResponse(User user)
                            {
                                // Results that arrive while the activity is finishing are ignored,
                                // so no dialog is dismissed and no toast is shown on a closing
                                // window.
                                if (!isFinishing())
                                {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(ChangePasswordActivity.this, getString(com.lantara.android.shared.R.string.password_changed), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing())
                                {
                                    mProgressDialog.dismiss();
                                    ErrorHelper.handleError(ChangePasswordActivity.this, error, null);
                                }
                            }
                        }
                ).setTag(this));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lantara.android.shared.R.layout.activity_change_password);

        etCurrent = findViewById(com.lantara.android.shared.R.id.et_change_password_current);
        etNew = findViewById(com.lantara.android.shared.R.id.et_change_password_new);
        etConfirm = findViewById(com.lantara.android.shared.R.id.et_change_password_confirm);

        Button b = findViewById(com.lantara.android.shared.R.id.b_change_password_save);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyValues();
            }
        });
        setToolbarBack();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with this activity, so once the screen stops a late
        // response no longer reaches the listeners. The queue is checked for null first.
        if(VolleyHelper.getInstance(ChangePasswordActivity.this).getRequestQueue() != null) {
            VolleyHelper.getInstance(ChangePasswordActivity.this).getRequestQueue().cancelAll(this);
        }

    }
}

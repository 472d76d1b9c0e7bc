/*
 * Email-and-password sign-in screen. It checks the form, sends a login request through Volley, and
 * on success stores the session and user, reports the user to analytics and crash reporting, and
 * finishes with RESULT_OK. A forgot-password link opens a reset dialog; when the dialog calls back
 * with an email, a forgot-password request is sent. A launch URI with an email query parameter
 * prefills the email field. Both requests share one progress dialog field and are tagged with the
 * activity, so onStop can cancel them and dismiss the dialog.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.dialog.ResetPasswordDialog;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.PushUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ResetPasswordDialog.Callback {

    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Holds the dialog of the most recently started request. Each request replaces it, and the
     * response listeners and onStop dismiss whatever it holds at that moment.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Button b_login_submit = findViewById(R.id.b_login_submit);
        b_login_submit.setOnClickListener(this);
        mEmailView = findViewById(R.id.et_login_email);
        mPasswordView = findViewById(R.id.et_login_password);

        // set listener for forgot password TextView
        TextView tv_login_forgot_password = findViewById(R.id.tv_login_forgot_password);
        tv_login_forgot_password.setOnClickListener(this);
        Intent intent = getIntent();
        if (intent.getData() != null){
            Uri data = intent.getData();
            String emailFromDeepLink = getEmailFromDeepLink(data);
            if (!TextUtils.isEmpty(emailFromDeepLink)){
                mEmailView.setText(emailFromDeepLink);
            }
        }
        setToolbarBack();
    }
    private String getEmailFromDeepLink(Uri data){
        // Returns the decoded value of the email query parameter, or null when the URI has none.
        return data.getQueryParameter("email");
    }

    /**
     * Performs an email login
     *
     * @param email    users email
     * @param password users password
     */
    private void doLogin(String email, String password) {

        // show progress dialog
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

            // The push token is read once, before the listeners are built, and is sent with the
            // credentials in the login request.
            String pushToken = PushUtils.getToken();

            Response.Listener<Session> listener = new Response.Listener<Session>() {
                @Override
                public void onResponse(Session session) {
                    // A response can arrive after the activity has begun finishing. In that case
                    // nothing is stored and the dialog is not touched.
                    if (!isFinishing()) {
                        // dismiss progress dialog
                        mProgressDialog.dismiss();

                        // save auth session data
                        SessionUtils.setAuthData(LoginActivity.this, session);

                        //   save the user data
                        User user = session.getUser();
                        UserUtils.setUser(LoginActivity.this, user);

                        // track user ID for analytics
                        AnalyticsHelper.Companion.getInstance().setUser(LoginActivity.this, user);

                        setCrashReportingUser(user);
                        // The result must be set before finish() for the calling screen to receive
                        // RESULT_OK.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures only dismiss the dialog and pass the error to ErrorHelper. The form
                    // keeps its input, so the user can retry.
                    if (!isFinishing()) {

                        mProgressDialog.dismiss();

                        // handle error
                        ErrorHelper.handleError(LoginActivity.this, error, null);
                    }
                }
            };
            // send login request
            VolleyHelper.getInstance(this).addToRequestQueue(RequestHelper.getInstance(this)
                    .BuildEmailLoginRequest(email, password, pushToken, listener, errorListener).setTag(this));

    }

    /**
     * Set the current user information for Crashlytics
     *
     * @param user current user
     */
    private void setCrashReportingUser(User user) {
        // Each Crashlytics field is set only when the user value is non-empty. Empty or missing
        // values leave whatever was set before in place.
        if (!TextUtils.isEmpty(user.getId())) {
            Crashlytics.setUserIdentifier(user.getId());
        }
        if (!TextUtils.isEmpty(user.getEmail())) {
            Crashlytics.setUserEmail(user.getEmail());
        }
        if (!TextUtils.isEmpty(user.getFirstName())) {
            Crashlytics.setUserName(user.getFirstName());
        }
    }

    /**
     * Performs a password reset
     *
     * @param email user's email
     */
    private void doResetPassword(String email) {

        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

            Response.Listener listener = new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    if (!isFinishing()) {
                        mProgressDialog.dismiss();
                        // Success shows only a toast. The activity stays open, so the user can
                        // sign in once the password has been reset.
                        Toast.makeText(LoginActivity.this, getString(R.string.password_reset_email_message), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isFinishing()) {
                        mProgressDialog.dismiss();
                        ErrorHelper.handleError(LoginActivity.this, error, null);
                    }
                }
            };

            // The redirect resource is formatted with the package name in both of its arguments,
            // and "/login" is appended. The result is sent as the redirect target of the reset
            // request.
            String url = getString(R.string.url_redirect, getPackageName(), getPackageName()) + "/login";
            VolleyHelper.getInstance(this).addToRequestQueue(RequestHelper.getInstance(this)
                    .BuildForgotPasswordRequest(email, url, listener, errorListener).setTag(this));

    }

    private void showResetPasswordDialog() {
        // The dialog is prefilled with whatever is typed in the email field, even if that is empty
        // or invalid. Validation happens only when the dialog calls back.
        ResetPasswordDialog dialog = ResetPasswordDialog.newInstance(mEmailView.getText().toString());
        dialog.show(getSupportFragmentManager(), "resetPassword");
    }

    @Override
    public void onResetPassword(String email) {

        // An invalid email shows an error dialog and sends no request.
        if (AccountUtils.isEmailValid(email)) {
            doResetPassword(email);
        } else {
            DialogUtils.ShowSimpleDialog(LoginActivity.this, getString(R.string.invalid_email), getString(R.string.invalid_email_text));
        }
    }

    /**
     * Validates the login form and attempts to log the user in.
     */
    private void verifyLogin() {

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        // Email is checked before password. If both are wrong, only the email error is shown.
        if (AccountUtils.isEmailValid(email)) {
            // The only rule for the password is that it is not empty. Any non-empty text, even a
            // single space, is sent to the server.
            if (password.length() > 0) {
                doLogin(email, password);
            } else {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(getString(R.string.invalid_password))
                        .setMessage(getString(R.string.invalid_password_text))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        } else {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(getString(R.string.invalid_email))
                    .setMessage(getString(R.string.invalid_email_text))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both requests are tagged with this activity, so cancelAll(this) drops only this screen's
        // pending calls when it stops, and Volley does not deliver responses for cancelled
        // requests: no listener dismisses their progress dialog, so it is dismissed here.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
        // The field is null until a first request is started. If the dialog was already dismissed
        // by a listener, this check skips it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * On click listener
     *
     * @param v current view
     */
    @Override
    public void onClick(View v) {
        // Only the submit button and the forgot-password text are registered with this listener.
        // Any other id falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.b_login_submit:
                verifyLogin();
                break;
            case R.id.tv_login_forgot_password:
                showResetPasswordDialog();
                break;
        }
    }
}

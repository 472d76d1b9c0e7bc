/*
 * Collects email, password, first and last name, phone number and policy consent for a new
 * account, checks them locally, and sends an email-signup request through the shared Volley queue.
 * onCreate binds the views and builds a consent line with two tappable spans that open the terms
 * or privacy page. Each page uses the URL from the cached app config, or a string resource when
 * there is none. A submit click runs verifySignup, which stops at the first failing field with a
 * dialog and otherwise calls doSignup. On success the session and user are stored, analytics and
 * crash reporting receive the user, and the activity finishes with RESULT_OK; onStop cancels any
 * request still tagged with this activity.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.PushUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraCountryButton;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Also acts as the country button's callback: picking a country there re-targets the phone
 * formatter through onCountrySelected.
 */
public class SignupActivity extends BaseActivity implements View.OnClickListener, LantaraCountryButton.Callback {

    public static final String TAG = LogUtils.makeLogTag(SignupActivity.class);

    /**
     * Created anew by each doSignup call and dismissed by either request callback, but only while
     * the activity is not finishing.
     */
    private ProgressDialog mProgressDialog;

    private EditText mEmailView;

    private EditText mPasswordView;

    private EditText mFirstNameView;

    private EditText mLastNameView;

    private LantaraPhoneNumberView mPhoneView;
    // The formatter for the chosen country; a new country replaces it.
    private PhoneNumberFormattingTextWatcher mPhoneFormatter;

    private CheckBox mPrivacyPolicyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mEmailView = findViewById(R.id.et_signup_email);
        mPasswordView = findViewById(R.id.et_signup_password);

        mFirstNameView = findViewById(R.id.et_signup_first_name);
        mLastNameView = findViewById(R.id.et_signup_last_name);
        mPhoneView = findViewById(R.id.dr_signup_phone_number_view);

        mPhoneView.mCountryButton.setDefaultLocale();

        Button submitSignupButton = findViewById(R.id.b_signup_submit);
        submitSignupButton.setOnClickListener(this);

        mPrivacyPolicyView = findViewById(R.id.dr_signup_checkbox_privacypolicy);
        final TextView privacyPolicyTextView = findViewById(R.id.dr_signup_textview_privacypolicy);

        // Both spans keep the default link color but drop the underline; the first opens the terms
        // page and the second the privacy page.
        ClickableSpan cs1 = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View v) {
                showTermsConditions();
            }
        };
        ClickableSpan cs2 = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View v) {
                showPrivacyPolicy();
            }
        };

        String termsConditions = getString(R.string.terms_conditions);
        String privacyPolicy = getString(R.string.privacy_policy);

        // Joined as login_terms, terms, and, privacy with single spaces; the two link phrases are
        // then located inside this combined string.
        String text =
            getString(R.string.login_terms) +
                " " +
                termsConditions +
                " " +
                getString(R.string.and) +
                " " +
                privacyPolicy;

        SpannableString ss1 = new SpannableString(text);

        // indexOf returns the first match, so if a link phrase also occurs earlier in the text,
        // for example inside login_terms, its span covers that earlier spot. Both phrases are part
        // of text, so neither index is -1.
        int start1 = text.indexOf(termsConditions);
        int start2 = text.indexOf(privacyPolicy);

        ss1.setSpan(cs1, start1, start1 + termsConditions.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(cs2, start2, start2 + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyPolicyTextView.setText(ss1, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the clickable spans are drawn, but tapping them does nothing.
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        setToolbarBack();
    }

    @Override
    public void onCountrySelected(String countryIso) {
        mPhoneView.mEditText.removeTextChangedListener(mPhoneFormatter);
        mPhoneFormatter = new PhoneNumberFormattingTextWatcher(countryIso);
        mPhoneView.mEditText.addTextChangedListener(mPhoneFormatter);
        PhoneNumberUtil phoneNumberUtils = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber exampleNumber = phoneNumberUtils.getExampleNumber(countryIso);

        // The hint is replaced only when the phone library has an example number for the ISO code;
        // otherwise the previous hint stays.
        if (exampleNumber != null && exampleNumber.hasNationalNumber() && !TextUtils.isEmpty(countryIso)) {
            mPhoneView.mEditText.setHint(phoneNumberUtils.formatInOriginalFormat(exampleNumber, countryIso));
        }

        // Writing the same text back runs it through the new watcher, so digits already typed are
        // reformatted for the new country.
        if (!TextUtils.isEmpty(mPhoneView.mEditText.getText().toString())) {
            mPhoneView.mEditText.setText(mPhoneView.mEditText.getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
           int id = v.getId();
            if (id == R.id.b_signup_submit) {
                verifySignup();

            }
        }

        /**
         * doSignup tags its request with this activity, so leaving the screen cancels a pending
         * signup and Volley delivers neither of its callbacks.
         */
        @Override
        public void onStop() {
            super.onStop();

            // Cancel all requests tagged with this activity
            if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
                VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
            }
        }

        /**
         * Opens the terms URL from the cached app config, or the url_terms resource when there is
         * no config or the value is null or empty. A toast is shown if no app can handle the view
         * intent.
         */
        private void showTermsConditions() {
            String termsOfService = null;

            AppConfig appConfig = AppConfigHelper.getAppConfig();
            if (appConfig != null) {
                termsOfService = appConfig.getTermsOfService();
            }

            Uri uri;
            if (termsOfService == null || termsOfService.isEmpty()) {
                uri = Uri.parse(getString(R.string.url_terms));
            } else {
                uri = Uri.parse(termsOfService);
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(SignupActivity.this,
                    getString(R.string.error),
                    Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same lookup as showTermsConditions, for the privacy policy, with url_privacy as the
         * fallback.
         */
        private void showPrivacyPolicy() {
            String privacyPolicy = null;

            AppConfig appConfig = AppConfigHelper.getAppConfig();
            if (appConfig != null) {
                privacyPolicy = appConfig.getPrivacyPolicy();
            }

            Uri uri;
            if (privacyPolicy == null || privacyPolicy.isEmpty()) {
                uri = Uri.parse(getString(R.string.url_privacy));
            } else {
                uri = Uri.parse(privacyPolicy);
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(SignupActivity.this,
                    getString(R.string.error),
                    Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Only verifySignup calls this, after every check has passed; phone arrives already
         * formatted by AccountUtils, and the current push token is sent with the other fields.
         */
        private void doSignup(final String email, final String password,
                              final String firstName, final String lastName, final String phone) {
            mProgressDialog = DialogUtils.BuildProgressDialog(SignupActivity.this);
            mProgressDialog.show();

            String pushNotificationToken =
                PushUtils.getToken();

            VolleyHelper.getInstance(this).addToRequestQueue(RequestHelper.getInstance(this).
                BuildEmailSignupRequest(email,
                    password,
                    firstName,
                    lastName,
                    phone,
                    pushNotificationToken,
                    new Response.Listener<Session>() {
                        @Override
                        public void onResponse(Session response) {
                            // The isFinishing check keeps a late response from touching the dialog
                            // or stored state of an activity that is closing.
                            if (!SignupActivity.this.isFinishing()) {
                                mProgressDialog.dismiss();
                                // Auth data is stored before the user, analytics and crash-report
                                // calls; RESULT_OK then tells the caller, such as SplashActivity,
                                // that signup succeeded.
                                SessionUtils.setAuthData(SignupActivity.this, response);
                                User user = response.getUser();
                                UserUtils.setUser(SignupActivity.this, user);
                                AnalyticsHelper.Companion.getInstance().setUser(SignupActivity.this, user);
                                setCrashReportingUser(user);
                                setResult(RESULT_OK);
                                SignupActivity.this.finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!SignupActivity.this.isFinishing()) {
                                mProgressDialog.dismiss();
                                // The activity stays open on error, so the user can correct fields
                                // and submit again, which builds a new progress dialog.
                                ErrorHelper.handleError(SignupActivity.this, error, null);
                            }
                        }
                    }).
                setTag(SignupActivity.this)
            );
        }

        /**
         * Each crash-report field is set only when the user has a non-empty value for it.
         */
        private void setCrashReportingUser(User user) {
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
         * Checks run in a fixed order: email, password length, first name, last name, phone,
         * consent box. The first failure shows its dialog and returns, so one tap shows at most
         * one error.
         */
        private void verifySignup() {
            String email = mEmailView.getText().toString();
            String password = mPasswordView.getText().toString();
            String firstName = mFirstNameView.getText().toString();
            String lastName = mLastNameView.getText().toString();
            String phoneString = mPhoneView.getPhone();
            Phonenumber.PhoneNumber phoneNumber = null;

            // phoneNumber stays null when the field is empty; the phone check below tests isEmpty
            // first, so isPhoneValid is never given that null.
            if (phoneString.length() > 0) {
                String countryCode = mPhoneView.mCountryButton.getISO();
                phoneNumber = AccountUtils.createPhoneNumber(phoneString, countryCode);
            }

            //check email
            if (!AccountUtils.isEmailValid(email)) {
                if (!SignupActivity.this.isFinishing()) {
                    DialogUtils.ShowSimpleDialog(SignupActivity.this,
                        getString(R.string.invalid_email),
                        getString(R.string.invalid_email_text));
                }
                return;
            }

            // Only the character count is checked: an 8-character password such as abc12345
            // passes, and a 7-character one fails.
            if (password.length() < 8) {
                if (!SignupActivity.this.isFinishing()) {
                    DialogUtils.ShowSimpleDialog(SignupActivity.this,
                        getString(R.string.invalid_password),
                        getString(R.string.invalid_password_text));
                }
                return;
            }

            if (TextUtils.isEmpty(firstName)) {
                if (!SignupActivity.this.isFinishing()) {
                    DialogUtils.ShowSimpleDialog(SignupActivity.this,
                        getString(R.string.invalid_first_name),
                        getString(R.string.invalid_name_text));
                }
                return;
            }

            if (TextUtils.isEmpty(lastName)) {
                if (!SignupActivity.this.isFinishing()) {
                    DialogUtils.ShowSimpleDialog(SignupActivity.this,
                        getString(R.string.invalid_last_name),
                        getString(R.string.invalid_name_text));
                }
                return;
            }

            if (TextUtils.isEmpty(phoneString) || !AccountUtils.isPhoneValid(phoneNumber)) {
                if (!SignupActivity.this.isFinishing()) {
                    DialogUtils.ShowSimpleDialog(SignupActivity.this,
                        getString(R.string.invalid_phone_number),
                        getString(R.string.invalid_phone_number_text));
                }
                return;
            }

            // Reached only after the phone check has passed.
            String phone = AccountUtils.formatPhoneNumber(phoneNumber);

            // The consent box is checked last, so its dialog appears only once every field is
            // valid.
            if (!mPrivacyPolicyView.isChecked()) {
                if (!SignupActivity.this.isFinishing()) {
                    DialogUtils.ShowSimpleDialog(SignupActivity.this,
                        getString(R.string.privacy_policy_error),
                        getString(R.string.invalid_privacy_policy_message));
                }
                return;
            }

            doSignup(email, password, firstName, lastName, phone);
        }

    @Override
    public void onPhoneNumberRetrieved(String phoneNumber) {
        mPhoneView.mEditText.setText(phoneNumber);
    }

}

/*
 * Entry screen that offers signup and login, starting each for a result. When either returns
 * RESULT_OK, the splash also finishes with RESULT_OK, passing success on to whatever launched it.
 * The EXTRA_AUTH_CREATE_RIDE flag on the launching intent shows an extra message and is copied
 * onto the signup or login intent.
 */
package com.lantara.android.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantara.android.template.redcap.RedCapUtils;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SplashActivity";

    private Button bSignup;
    private Button bLogin;

    /**
     * The request codes let onActivityResult tell the two child screens apart, though it handles
     * both the same way.
     */
    public static final int REQUEST_SIGNUP = 1000;
    public static final int REQUEST_LOGIN = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        if (getIntent() != null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
            TextView authText = findViewById(R.id.splash_auth_schedule_message);
            if (authText != null) {
                authText.setVisibility(View.VISIBLE);
            }
        }
        bSignup = findViewById(R.id.b_splash_signup);
        bSignup.setOnClickListener(this);

        bLogin = findViewById(R.id.b_splash_login);
        bLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.b_splash_signup) {
            // For that package the signup button instead opens an external login intent for
            // url_redirect, started without a result, so this path never reaches onActivityResult.
            if (RedCapUtils.isRedCap(getPackageName())) {
                startActivity(RedCapUtils.getLoginIntent(getString(R.string.url_redirect)));
            } else {
                Intent signupIntent = new Intent(SplashActivity.this, SignupActivity.class);
                if (getIntent() != null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
                    signupIntent.putExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, true);
                }
                startActivityForResult(signupIntent, REQUEST_SIGNUP);
            }

        } else if (id == R.id.b_splash_login) {
            Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
            if (getIntent() != null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
                loginIntent.putExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, true);
            }
            startActivityForResult(loginIntent, REQUEST_LOGIN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel or any other result leaves the splash open so the user can try again.
        if (requestCode == REQUEST_SIGNUP || requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);

                finish();
            }
        }
    }
}

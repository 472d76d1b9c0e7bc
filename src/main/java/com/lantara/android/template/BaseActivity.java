/*
 * Base for the app's activities. After creation it sends a user with an active account away from
 * the splash, login and signup screens to MainActivity in a new task. Each call to setContentView
 * binds the layout's toolbar as the action bar, so subclasses call it before setToolbarBack.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lantara.android.shared.util.SessionUtils;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "Template Activity";
    private ProgressDialog mProgressDialog;
    protected Toolbar mActionBarToolbar;

    /**
     * Looked up once and cached. If the layout has no tb_lantara it returns null, and the lookup
     * is tried again on the next call.
     */
    public Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = findViewById(R.id.tb_lantara);
            if (mActionBarToolbar != null) {
                try {
                    // Any error from setSupportActionBar is ignored; the toolbar stays cached and
                    // is still returned.
                    setSupportActionBar(mActionBarToolbar);
                } catch (Throwable e) {
                    // Do nothing
                }
            }
        }

        return mActionBarToolbar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        validateUser();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binds the toolbar right after inflation, because the lookup can only find it once the
        // layout is set.
        getActionBarToolbar();
    }

    /**
     * The layout must contain tb_lantara, otherwise the toolbar is null here.
     */
    public void setToolbarBack(){
        Toolbar toolbar = getActionBarToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // back navigation
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void validateUser() {
        if (SessionUtils.hasActiveAccount(this)) {
            if (this instanceof SplashActivity || this instanceof LoginActivity || this instanceof SignupActivity) {
                Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK drops the existing back stack, so Back from
                // MainActivity does not come back here; finish also closes this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    public String getLogTag(){
        return TAG;
    }
}

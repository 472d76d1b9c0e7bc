/*
 * Wraps Branch deep-link setup behind a gate. setIntent and startSession act only when
 * PackageUtils does not report a dev package and the branch_enabled resource is true. initialize
 * creates Branch's auto instance without that check. startSession opens a session with the
 * activity's current intent data, so calling setIntent first lets it read the newer intent.
 */
package com.lantara.android.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lantara.android.shared.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/**
 * Helper class for Branch interaction.
 *
 */
public class DeepLinkUtils {

    public static void setIntent(Activity activity, Intent intent) {
        if (isEnabled(activity)) {
            activity.setIntent(intent);
        }
    }

    /**
     * Starts a Branch session for the given activity.
     *
     * @param activity Activity to start a branch session for.
     */
    public static void startSession(Activity activity) {
        if (isEnabled(activity)) {
            Branch branch = Branch.getInstance();
            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error != null) {
                        // Init errors are only logged, and the referring params are ignored.
                        Log.i("MyApp", error.getMessage());
                    }
                }
            }, activity.getIntent().getData(), activity);
        }
    }

    public static void initialize(Context context) {
        Branch.getAutoInstance(context);
    }

    private static boolean isEnabled(Context context) {
        return !PackageUtils.isDev(context.getPackageName()) && context.getResources()
            .getBoolean(R.bool.branch_enabled);
    }
}

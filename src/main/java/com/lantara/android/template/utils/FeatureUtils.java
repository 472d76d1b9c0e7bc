/*
 * Reads a boolean resource that decides whether third-party drivers are shown, so the switch lives
 * in resources rather than code.
 */
package com.lantara.android.template.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lantara.android.template.R;

public class FeatureUtils {

    public static boolean shouldShowThirdPartyDrivers(@NonNull Context context) {
        return context.getResources().getBoolean(R.bool.third_party_drivers_enabled);
    }

}

/*
 * Converts a distance in meters to kilometers or miles, and looks up the matching unit
 * abbreviation in string resources. Both methods switch on the same unit code, so a number and its
 * label always agree, and any code other than the kilometer one falls back to miles.
 */
package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.shared.R;

public class UnitUtils {
    private static final double METERS_PER_KILOMETER = 1000.0;
    /**
     * For example, 5000 meters becomes 5000 / 1609.34 ≈ 3.107 miles.
     */
    private static final double METERS_PER_MILE = 1609.34;


    public static String DistanceUnitAbbreviation(Context context, int distanceUnit) {
        switch (distanceUnit) {
            // 1 selects kilometers, anything else miles
            case Pricing.DISTANCEUNIT_KILOMETERS:
                return context.getString(R.string.abbr_kilometer);

            default:
                return context.getString(R.string.abbr_mile);

        } // switch (distanceUnit)

    } // DistanceUnitAbbreviation

    public static double MetersToLocaleDistance(double meters, int distanceUnit) {
        switch (distanceUnit) {
            // 1 selects kilometers, anything else miles
            case Pricing.DISTANCEUNIT_KILOMETERS:
                return convertMeters(meters, METERS_PER_KILOMETER);

            default:
                return convertMeters(meters, METERS_PER_MILE);

        } // switch (distanceUnit)

    } // MetersToLocaleDistance

    /**
     * The result is not rounded, so callers must format it. Only the two positive constants are
     * passed, so the divisor is never zero.
     */
    private static double convertMeters(double meters, double metersPerUnit) {
        return meters / metersPerUnit;
    }


}

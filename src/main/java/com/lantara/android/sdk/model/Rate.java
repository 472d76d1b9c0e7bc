/*
 * Holds one rate record with fee components read as doubles, an enabled flag, an adjustment and a
 * type string. It has only getters, so its fields can only be filled reflectively, as Gson does
 * for the @Expose fields.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

/**
 * Rate Model
 */
public class Rate {

    @Expose
    private Adjustment adjustment;
    @Expose
    private boolean enabled;
    @Expose
    private double subtotal;
    @Expose
    private double surcharge;
    @Expose
    private double tip;
    @Expose
    private double tolls;
    @Expose
    private String type;
    @Expose
    private double waiting;

    public Adjustment getAdjustment() {
        return adjustment;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public double getTip() {
        return tip;
    }

    public double getTolls() {
        return tolls;
    }

    public String getType() {
        return type;
    }

    public double getWaiting() {
        return waiting;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Maps rate type constants to their wire strings; type is stored as a plain String and nothing
     * here converts between the two.
     */
    public enum RateType {
        Driver("driver"),
        Unknown("");

        private final String value;
        RateType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

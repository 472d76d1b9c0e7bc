/*
 * Represents a surcharge with an integer amount, description, taxable and driver-editable flags,
 * commission rates and price rules. Static factories build a new surcharge with one default
 * commission-rate entry, or update description and amount on an existing one.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Surcharge {
    private int amount;
    private List commissionRates;

    @SerializedName("_id")
    private String id;
    private String description;
    /**
     * Defaults to true, so a surcharge built by the factories is editable unless setDriverEditable
     * changes it.
     */
    private boolean driverEditable = true;
    private boolean taxable;
    private List<PriceRule> priceRules;

    /**
     * Same as the three-argument overload with taxable set to false.
     */
    public static final Surcharge CreateSurcharge(String description, int amount) {
        Surcharge surcharge = new Surcharge();
        surcharge.setDescription(description);
        surcharge.setAmount(amount);
        surcharge.setTaxable(false);
        surcharge.setCommissionRates();

        return surcharge;
    }

    /**
     * Mutates and returns the instance passed in; id, taxable, commission rates and price rules
     * stay as they were. A null surcharge throws NullPointerException.
     */
    public static final Surcharge UpdateSurcharge(Surcharge surcharge, String description, int amount) {
        surcharge.setDescription(description);
        surcharge.setAmount(amount);
        return surcharge;
    }

    /**
     * Replaces any previous list with a new one holding a single default CommissionRates, so
     * calling it twice does not add entries.
     */
    public void setCommissionRates() {
        commissionRates = new ArrayList<CommissionRates>();
        CommissionRates rates = new CommissionRates();
        commissionRates.add(rates);
    }

    public static final Surcharge CreateSurcharge(String description, int amount, boolean taxable) {
        Surcharge surcharge = new Surcharge();
        surcharge.setDescription(description);
        surcharge.setAmount(amount);
        surcharge.setTaxable(taxable);
        surcharge.setCommissionRates();

        return surcharge;
    }

    public int getAmount() {
        return amount;
    }

    public List getCommissionRates() {
        return commissionRates;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public List<PriceRule> getPriceRules() {
        return priceRules;
    }

    public boolean isDriverEditable() {
        return driverEditable;
    }

    /**
     * True when at least one price rule exists; priceRules must be non-null, and nothing in this
     * class assigns it.
     */
    public boolean isServiceLevelSurcharge() {
        return priceRules.size() > 0;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDriverEditable(boolean driverEditable) {
        this.driverEditable = driverEditable;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }
}

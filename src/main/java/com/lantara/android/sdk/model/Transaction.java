/*
 * Holds the money breakdown of one ride transaction as ints: amount, subtotal, discount, fee, tax,
 * tip, tolls, waiting and surcharge totals, plus lists of surcharges, optional surcharges and
 * commissions. Payment method and status are raw int codes; the nested PaymentMethod and
 * PaymentStatus enums list the known codes, but nothing in the class converts between them.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Transaction {

    @Expose
    private int amount;
    /**
     * No setter exists for commissions, so it can only be filled reflectively, as Gson does.
     */
    @Expose
    private List<Commission> commissions;
    @Expose
    private int discount;
    @Expose
    private int fee;
    @Expose
    private List<Surcharge> optionalSurcharges;
    /**
     * Read from the JSON key payment_method, unlike the camel-case keys of the other fields.
     */
    @Expose
    @SerializedName("payment_method")
    private int paymentMethod;
    @Expose
    private int status;
    /**
     * Amounts here are ints, while Rate holds similar components as doubles; no conversion between
     * the two happens in either class.
     */
    @Expose
    private int subtotal;
    @Expose
    private int surcharge;
    @Expose
    private List<Surcharge> surcharges;
    @Expose
    private int tax;
    @Expose
    private int tip;
    @Expose
    private int tolls;
    @Expose
    private int waiting;

    public int getAmount() {
        return amount;
    }

    public List<Commission> getCommissions() {
        return commissions;
    }

    public int getDiscount() {
        return discount;
    }

    public int getFee() {
        return fee;
    }

    public List<Surcharge> getOptionalSurcharges() {
        return optionalSurcharges;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public int getStatus() {
        return status;
    }

    public int getSubtotal() {
        return subtotal;
    }

    public int getSurcharge() {
        return surcharge;
    }

    public List<Surcharge> getSurcharges() {
        return surcharges;
    }

    public int getTax() {
        return tax;
    }

    public int getTip() {
        return tip;
    }

    public int getTolls() {
        return tolls;
    }

    public int getWaiting() {
        return waiting;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public void setOptionalSurcharges(List<Surcharge> optionalSurcharges) {
        this.optionalSurcharges = optionalSurcharges;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubtotal(int subtotal) {
        this.subtotal = subtotal;
    }

    public void setSurcharge(int surcharge) {
        this.surcharge = surcharge;
    }

    public void setSurcharges(List<Surcharge> surcharges) {
        this.surcharges = surcharges;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    public void setTip(int tip) {
        this.tip = tip;
    }

    public void setTolls(int tolls) {
        this.tolls = tolls;
    }

    public void setWaiting(int waiting) {
        this.waiting = waiting;
    }

    /**
     * Codes 4 and 5 have no constant, so mapping a stored status to this enum must handle
     * unmatched values.
     */
    public enum PaymentStatus {
        None(0),
        Pending(1),
        Complete(2),
        Failed(3),
        Flagged(6),
        PARTIALLY_PAID(7),
        OVER_PAID(8),
        REFUNDED(9);

        private final int value;

        PaymentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Unknown is -1 and ChargeCredit is 0, so an unset paymentMethod, which defaults to 0, reads
     * as ChargeCredit rather than Unknown.
     */
    public enum PaymentMethod {
        Unknown(-1),
        ChargeCredit(0),
        Cash(1),
        Account(2),
        Invoice(3);

        private final int value;

        PaymentMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}

/*
 * Holds one ride option for display: provider tag, name, description, price with currency, ETA,
 * photo, level type and corporate business details. It is built either from just a provider and
 * then filled through setters, or from a ServiceLevel plus an optional Quote. In the second case
 * isValidPrice and isValidEta record whether the quote supplied those values. Callers should check
 * those flags before showing price or eta, since both default to 0.
 */
package com.lantara.android.template.model;

import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.ServiceLevel;

public class DetailedService {
    /**
     * Values intended for the provider field.
     */
    public static final String PROVIDER_CLIENT = "client";
    public static final String PROVIDER_LYFT = "lyft";
    private String provider;
    private String type;
    private String name;
    private String description;
    private int levelType;
    private int price;
    private String currencyCode;
    private int eta;
    private String photo;
    private String businessName;
    private String businessImage;
    private boolean isValidPrice;
    private boolean isValidEta;
    /**
     * All other fields keep their Java defaults: null strings, zero numbers, false flags and a
     * null serviceLevel.
     */
    public DetailedService(String provider){
        this.provider = provider;
    }
    /**
     * serviceLevel is dereferenced and must not be null; quote may be null, and type is not set
     * here.
     */
    public DetailedService(String provider, ServiceLevel serviceLevel, Quote quote){
        this.provider = provider;
        name = serviceLevel.getName();
        description = serviceLevel.getDescription();
        this.serviceLevel = serviceLevel;
        if (quote != null) {
            // A quote without a valid estimate leaves price at 0 and isValidPrice false, even
            // though the quote exists.
            if (quote.isValidEstimate()) {
                price = quote.getTotal();
                // The currency falls back to "usd" when the quote has no pricing object.
                currencyCode = quote.getPricing() == null ? "usd" : quote.getPricing().getCurrency();
                isValidPrice = true;
            }
            if (quote.getEtas() != null && !quote.getEtas().isEmpty()) {
                // Only the first ETA's duration is used; for example, durations [300, 480] give
                // eta 300.
                eta = quote.getEtas().get(0).getDuration();
                isValidEta = true;
            }
        } else {
            isValidEta = false;
            isValidPrice = false;
        }
        photo = serviceLevel.getPhoto();
        levelType = serviceLevel.getLevelType();
        // Without a corporate account, businessName and businessImage stay null.
        if (serviceLevel.getCorporateAccount() != null) {
            businessName = serviceLevel.getCorporateAccount().getBusinessName();
            businessImage = serviceLevel.getCorporateAccount().getImage();
        }
    }
    public String getProvider() {
        return provider;
    }
    public void setProvider(String provider) {
        this.provider = provider;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public int getPrice() {
        return price;
    }
    public void setPrice(int price) {
        this.price = price;
    }
    public int getEta() {
        return eta;
    }
    public void setEta(int eta) {
        this.eta = eta;
    }
    public boolean isValidPrice(){
        return isValidPrice;
    }

    public void setValidPrice(boolean validPrice) {
        isValidPrice = validPrice;
    }

    public boolean isValidEta(){
        return isValidEta;
    }

    public void setValidEta(boolean validEta) {
        isValidEta = validEta;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getLevelType() {
        return levelType;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public String getPhoto() {
        return photo;
    }


    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessImage() {
        return businessImage;
    }

    public void setBusinessImage(String businessImage) {
        this.businessImage = businessImage;
    }

    public ServiceLevel getServiceLevel() {
        return serviceLevel;
    }

    /**
     * Set only by the three-argument constructor; null after the one-argument constructor.
     */
    private ServiceLevel serviceLevel;

}

/*
 * Extends Ride with four id strings and a factory that fills a new or existing ride from booking
 * inputs, copying the chosen service level's id and group into the id fields.
 */
package com.lantara.android.sdk.model.temp;

import android.text.TextUtils;

import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;

import java.util.Date;
import java.util.List;

public class TempRide extends Ride {
    private String groupId;
    private String quoteId;
    private String serviceLevelId;
    private String userId;

    /**
     * Mutates and returns the given ride, or a new one when it is null. startTime, from, to and
     * passengers are always overwritten, even with null; locations and service level apply only
     * when non-null, and couponCode only when TextUtils.isEmpty is false, so passing "" keeps an
     * earlier code. quoteId and userId are never touched.
     */
    public static TempRide CreateNewRide(TempRide ride, Date startTime, List<Float> startLoc, List<Float> destLoc,
                                         String from, String to, int passengers, ServiceLevel serviceLevel, String couponCode) {
        if(ride == null) ride = new TempRide();
        ride.setStartTime(startTime);
        if(startLoc != null) ride.setStartLoc(startLoc);
        ride.setFrom(from);
        ride.setTo(to);
        ride.setPassengers(passengers);
        if(destLoc != null) ride.setDestLoc(destLoc);
        if(serviceLevel != null) {
            ride.setServiceLevelId(serviceLevel.getId());
            ride.setGroupId(serviceLevel.getGroup()); }
        if(!TextUtils.isEmpty(couponCode)) ride.setCouponCode(couponCode);
        return ride;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public String getServiceLevelId() {
        return serviceLevelId;
    }

    public String getUserId() {
        return userId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public void setServiceLevelId(String serviceLevelId) {
        this.serviceLevelId = serviceLevelId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

/*
 * Pairs a list of RideNoAcceptedDriver with a total count; having no setters, both are filled only
 * by reflection.
 */
package com.lantara.android.sdk.model.temp;

import java.util.List;

public class DriveHistoryWrapper {
    private List<RideNoAcceptedDriver> list;
    private int total;

    public List<RideNoAcceptedDriver> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }
}

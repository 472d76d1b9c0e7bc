/*
 * Holds the paging inputs as plain mutable fields (page size, a starting id and a starting time);
 * perPage stays 0 and the other two stay null until set.
 */
package com.lantara.android.sdk.model.data;

import java.util.Date;

public class PagingParams {
    private int perPage;
    private String startId;
    private Date startTime;

    public int getPerPage() {
        return perPage;
    }

    public String getStartId() {
        return startId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}

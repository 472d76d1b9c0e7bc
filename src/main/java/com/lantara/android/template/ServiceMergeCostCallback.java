/*
 * First step of a two-request chain. On success it appends the cost estimates to the shared list
 * and starts the ETA request with a ServiceMergeEtasCallback that points back here. On failure it
 * calls getServicesForGroup(false) and no ETA request is made.
 */
package com.lantara.android.template;

import com.lantara.android.template.model.DetailedService;

import java.util.List;

class ServiceMergeCostCallback implements RideSetupFragment.LyftCostEstimateCallback {
    public final RideSetupFragment fragment;
    /**
     * Both lists are raw and supplied by the caller, and they are filled in place. The ETA
     * callback reaches them through this object.
     */
    public final List costServices;
    public final List etaServices;

    @Override
    public void onCostEstimatesFailed() {
        fragment.getServicesForGroup(false);
    }

    @Override
    public void onCostEstimatesRetrieved(List<DetailedService> list) {
        costServices.addAll(list);
        RideSetupFragment.requestEtas(fragment, new ServiceMergeEtasCallback(this));
    }

    public ServiceMergeCostCallback(RideSetupFragment fragment, List costServices, List etaServices) {
        this.fragment = fragment;
        this.costServices = costServices;
        this.etaServices = etaServices;
    }
}

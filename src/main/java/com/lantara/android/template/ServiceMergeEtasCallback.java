/*
 * Second step of the chain. On success it appends the ETAs to the list held by the cost callback,
 * merges the cost and ETA lists through RideSetupFragment, and gives the merged list to the
 * fragment's adapter. On failure it calls getServicesForGroup(false), and the adapter is not
 * updated.
 */
package com.lantara.android.template;

import com.lantara.android.template.model.DetailedService;

import java.util.List;

class ServiceMergeEtasCallback implements RideSetupFragment.LyftEtasCallback {
    public final ServiceMergeCostCallback costCallback;

    @Override
    public void onEtasRetrieved(List<DetailedService> services) {
        costCallback.etaServices.addAll(services);
        List<DetailedService> mergedServices =
                RideSetupFragment.mergeServiceLists(
                        costCallback.fragment,
                        costCallback.costServices,
                        costCallback.etaServices);
        RideSetupFragment.getDetailedServiceAdapter(
                costCallback.fragment)
                .setLyftServices(mergedServices);
        // The flag passed on is whether the fragment's detailed services are non-null at this
        // point, not whether the merge produced any entries.
        costCallback.fragment.getServicesForGroup(RideSetupFragment.getDetailedServices(costCallback.fragment) != null);
    }

    @Override
    public void onEtasFailed() {
        costCallback.fragment.getServicesForGroup(false);
    }

    public ServiceMergeEtasCallback(ServiceMergeCostCallback costCallback) {
        this.costCallback = costCallback;
    }
}

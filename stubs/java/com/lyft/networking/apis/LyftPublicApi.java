// Stand-in for com.lyft.networking.apis.LyftPublicApi (Lyft Android SDK, networking module),
// written from this app's calls: getDrivers, getEtas and getCosts, as Retrofit calls of Lyft's
// public v1 API.
package com.lyft.networking.apis;

import com.lyft.networking.apiObjects.CostEstimateResponse;
import com.lyft.networking.apiObjects.EtaEstimateResponse;
import com.lyft.networking.apiObjects.NearbyDriversResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LyftPublicApi {

    @GET("v1/drivers")
    Call<NearbyDriversResponse> getDrivers(@Query("lat") double lat, @Query("lng") double lng);

    @GET("v1/eta")
    Call<EtaEstimateResponse> getEtas(@Query("lat") double lat, @Query("lng") double lng,
                                      @Query("ride_type") String rideType);

    @GET("v1/cost")
    Call<CostEstimateResponse> getCosts(@Query("start_lat") double startLat, @Query("start_lng") double startLng,
                                        @Query("ride_type") String rideType,
                                        @Query("end_lat") Double endLat, @Query("end_lng") Double endLng);
}

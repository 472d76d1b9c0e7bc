// Stand-in for com.lyft.networking.apiObjects.NearbyDriversResponse (Lyft Android SDK, networking module):
// the answer of LyftPublicApi.getDrivers,
// with the public fields this app reads (Gson fills them from Lyft's JSON).
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriversResponse {
    public List<NearbyDriversByRideType> nearby_drivers;
}

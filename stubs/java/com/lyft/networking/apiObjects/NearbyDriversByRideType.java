// Stand-in for com.lyft.networking.apiObjects.NearbyDriversByRideType (Lyft Android SDK, networking module):
// the nearby drivers of one ride type,
// with the public fields this app reads (Gson fills them from Lyft's JSON).
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriversByRideType {
    public List<NearbyDriver> drivers;
}

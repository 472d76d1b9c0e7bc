// Stand-in for com.lyft.networking.apiObjects.NearbyDriver (Lyft Android SDK, networking module):
// a nearby driver with its recent locations,
// with the public fields this app reads (Gson fills them from Lyft's JSON).
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriver {
    public List<LatLng> locations;
}

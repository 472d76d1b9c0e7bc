// Stand-in for com.lyft.networking.apiObjects.LatLng (Lyft Android SDK, networking module):
// a point of a nearby driver,
// with the public fields this app reads (Gson fills them from Lyft's JSON).
package com.lyft.networking.apiObjects;

public class LatLng {
    public double lat;
    public double lng;
}

// Stand-in for com.lyft.networking.apiObjects.Eta (Lyft Android SDK, networking module):
// the ETA of one ride type,
// with the public fields this app reads (Gson fills them from Lyft's JSON).
package com.lyft.networking.apiObjects;

public class Eta {
    public String ride_type;
    public Integer eta_seconds;
}

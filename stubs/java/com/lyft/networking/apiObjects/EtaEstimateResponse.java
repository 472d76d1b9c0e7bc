// Stand-in for com.lyft.networking.apiObjects.EtaEstimateResponse (Lyft Android SDK, networking module):
// the answer of LyftPublicApi.getEtas,
// with the public fields this app reads (Gson fills them from Lyft's JSON).
package com.lyft.networking.apiObjects;

import java.util.List;

public class EtaEstimateResponse {
    public List<Eta> eta_estimates;
}

// Stand-in for com.lyft.networking.apiObjects.CostEstimateResponse (Lyft Android SDK, networking module):
// the answer of LyftPublicApi.getCosts,
// with the public fields this app reads (Gson fills them from Lyft's JSON).
package com.lyft.networking.apiObjects;

import java.util.List;

public class CostEstimateResponse {
    public List<CostEstimate> cost_estimates;
}

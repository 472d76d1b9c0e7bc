// Stand-in for com.lyft.networking.apiObjects.CostEstimate (Lyft Android SDK, networking module):
// the cost estimate of one ride type,
// with the public fields this app reads (Gson fills them from Lyft's JSON).
package com.lyft.networking.apiObjects;

public class CostEstimate {
    public String ride_type;
    public String display_name;
    public String currency;
    public Integer estimated_cost_cents_min;
    public Integer estimated_cost_cents_max;
}

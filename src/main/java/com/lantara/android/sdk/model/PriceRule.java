/*
 * A price rule with an id, a type and a cost; only the type and cost have getters.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.SerializedName;

public class PriceRule
{
	/**
	 * The key "_id" maps to id, which has no getter.
	 */
	@SerializedName("_id")				private String	id;
										private String	type;
										private double	cost;
	
	public double getCost()
	{
		return cost;
	}
	
	public String getType()
	{
		return type;
	}
}

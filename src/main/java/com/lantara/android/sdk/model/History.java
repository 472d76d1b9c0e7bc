/*
 * Holds two rating lists, one for drivers and one for riders, mapped by Gson.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class History
{
	/**
	 * Both lists start empty, so the getters do not return null when the keys are absent; the
	 * setters store the caller's list itself.
	 */
	@Expose private List<Rating>	driverRatings	= new ArrayList<Rating>();
	@Expose private List<Rating>	riderRatings	= new ArrayList<Rating>();
	
	public List<Rating> getDriverRatings()
	{
		return driverRatings;
	}

	public List<Rating> getRiderRatings()
	{
		return riderRatings;
	}

	public void setDriverRatings(List<Rating> driverRatings)
	{
		this.driverRatings = driverRatings;
	}

	public void setRiderRatings(List<Rating> riderRatings)
	{
		this.riderRatings = riderRatings;
	}
}

/*
 * A place with an address, a label and a coordinate list, mapped by Gson.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Location
{
	@Expose					private String			address;
	@Expose					private String			label;
	/**
	 * Starts as an empty list; setCoordinate stores the caller's list reference, not a copy.
	 */
	@Expose					private List<Float>		coordinate	= new ArrayList<Float>();
	
	public String getAddress()
	{
		return address;
	}
	
	public List<Float> getCoordinate()
	{
		return coordinate;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public void setCoordinate(List<Float> location)
	{
		this.coordinate = location;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
}

/*
 * Holds a ride's custom fields as two exposed lists that are set and read whole. The setters keep
 * the caller's list object itself, so the caller must keep both lists the same length and in
 * matching order.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The custom fields of a ride as two parallel lists: names[i] is the key of values[i]. A value is
 * a String, Integer or Boolean.
 */
public class RideExtras
{
	@Expose private List<String>	names;
	@Expose private List<Object>	values;

	public RideExtras()
	{
	}

	public List<String> getNames()
	{
		return names;
	}

	public List<Object> getValues()
	{
		return values;
	}

	public void setNames(List<String> names)
	{
		this.names = names;
	}

	public void setValues(List<Object> values)
	{
		this.values = values;
	}
}

/*
 * Corporate account summary from JSON: id, image and business name, each with a getter and a
 * setter.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CorporateAccount
{
	/**
	 * The key "_id" maps to Id; getId and setId use that field.
	 */
	@Expose						@SerializedName( "_id" )	private String	Id;
	@Expose											private String	image;
	@Expose											private String	businessName;
	
	public CorporateAccount()
	{
	}

	public String getBusinessName()
	{
		return businessName;
	}

	public String getId()
	{
		return Id;
	}
	
	public String getImage()
	{
		return image;
	}
	
	public void setBusinessName(String businessName)
	{
		this.businessName = businessName;
	}
	
	public void setId(String id)
	{
		this.Id = id;
	}
	
	public void setImage(String image)
	{
		this.image = image;
	}
}

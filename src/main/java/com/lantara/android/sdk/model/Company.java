/*
 * Company model read from JSON: its id, settings, creation time and name, each with a getter and a
 * setter.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Company
{
	/**
	 * The key "_id" maps to Id, and the key "settings" maps to companySettings, so the Java and
	 * JSON names differ.
	 */
	@Expose						@SerializedName("_id")	private String				Id;
	@Expose						@SerializedName("settings")	private CompanySettings	companySettings;
	/**
	 * createdAt is kept as the raw String from the JSON; it is not parsed into a date here.
	 */
	@Expose												private String				createdAt;
	@Expose												private String				name;
	
	public Company()
	{
	}	
	
	public CompanySettings getCompanySettings()
	{
		return companySettings;
	}

	public String getCreatedAt()
	{
		return createdAt;
	}

	public String getId()
	{
		return Id;
	}

	public String getName()
	{
		return name;
	}
	
	public void setCompanySettings(CompanySettings companySettings)
	{
		this.companySettings = companySettings;
	}
	
	public void setCreatedAt(String createdAt)
	{
		this.createdAt = createdAt;
	}
	
	public void setId(String id)
	{
		this.Id = id;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}

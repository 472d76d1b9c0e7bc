/*
 * A company's settings: billing settings, driver permissions, an email banner and a Zendrive
 * object. No field carries @Expose, so Gson reads them only when it is not set to keep exposed
 * fields alone.
 */
package com.lantara.android.sdk.model;

import com.lantara.android.sdk.model.temp.CompanyDriverPermissions;
import com.google.gson.annotations.SerializedName;

public class CompanySettings
{
	/**
	 * The keys "billing_settings" and "driver_permissions" are snake_case; these two fields have
	 * getters but no setters.
	 */
	@SerializedName("billing_settings")	private BillingSettings				billingSettings;
	@SerializedName("driver_permissions")private CompanyDriverPermissions	driverPermissions;
	private String				emailBanner;
	private Zendrive			zendrive;
	
	public CompanySettings()
	{
	}
	
	public BillingSettings getBillingSettings()
	{
		return billingSettings;
	}

	public CompanyDriverPermissions getDriverPermissions()
	{
		return driverPermissions;
	}

	public String getEmailBanner()
	{
		return emailBanner;
	}
	
	public Zendrive getZendrive()
	{
		return zendrive;
	}
	
	public void setEmailBanner(String emailBanner)
	{
		this.emailBanner = emailBanner;
	}
	
	public void setZendrive(Zendrive zendrive)
	{
		this.zendrive = zendrive;
	}
}

/*
 * Read-only app configuration: contact email and phone, terms, privacy and how-it-works text, a
 * store listing and a new-version flag. There are no setters, so the private fields can only be
 * filled by reflection, such as a Gson parse. No field carries @Expose, so a Gson set to keep only
 * exposed fields would leave every value at its default.
 */
package com.lantara.android.sdk.model;

public class AppConfig
{
	private boolean			newAppAvailable;
	private StoreListing	storeListing;
	private String			email;
	private String			phone;
	private String			termsOfService;
	private String			privacyPolicy;
	private String			howItWorks;
	
	public AppConfig()
	{
	}

	public String getEmail()
	{
		return email;
	}

	public String getHowItWorks()
	{
		return howItWorks;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getPrivacyPolicy()
	{
		return privacyPolicy;
	}

	public StoreListing getStoreListing()
	{
		return storeListing;
	}

	public String getTermsOfService()
	{
		return termsOfService;
	}

	public boolean isNewAppAvailable()
	{
		return newAppAvailable;
	}
}

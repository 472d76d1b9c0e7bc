/*
 * Describes the running device and app for the server: hardware and friendly names, OS version,
 * app name and version, SDK version, and a type fixed to Android. Every value is set once in the
 * constructor and can then only be read.
 */
package com.lantara.android.sdk.model;

public class DeviceInfo
{
	/**
	 * This is an instance field, not static, so a reflective serializer such as Gson sees it as a
	 * field of each object, next to type.
	 */
	private final String	DEVICE_TYPE_ANDROID	= "android";
	private String			type;
	private String			hardwareName;
	private String			friendlyName;
	private String			osVersion;
	private String			appName;
	private String			appVersion;
	private String			lantaraSDKVersion;
	
	/**
	 * sdkVersion is stored in lantaraSDKVersion. With no setters, every value is fixed at
	 * construction.
	 */
	public DeviceInfo( String hardwareName, String friendlyName, String osVersion, String appName, String appVersion, String sdkVersion )
	{
		// type always gets "android", because the one constructor sets it from the constant and no
		// other code changes it.
		this.type = DEVICE_TYPE_ANDROID;
		this.hardwareName = hardwareName;
		this.friendlyName = friendlyName;
		this.osVersion = osVersion;
		this.appName = appName;
		this.appVersion = appVersion;
		this.lantaraSDKVersion = sdkVersion;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public String getLantaraSDKVersion()
	{
		return lantaraSDKVersion;
	}

	public String getFriendlyName()
	{
		return friendlyName;
	}
	
	public String getHardwareName()
	{
		return hardwareName;
	}
	
	public String getOsVersion()
	{
		return osVersion;
	}
	
	public String getType()
	{
		return type;
	}
}

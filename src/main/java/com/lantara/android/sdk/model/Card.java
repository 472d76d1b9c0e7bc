/*
 * Payment card model mapped to and from JSON by Gson, with getters and setters for every field.
 * The @SerializedName keys follow the server's names, mostly snake_case, while the Java fields use
 * camelCase. Each field carries @Expose, so Gson keeps all of them even when it filters out
 * unannotated fields.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Card
{
	/**
	 * The JSON key "_id" maps to Id; getId and setId read and write this same field.
	 */
	@Expose 						@SerializedName("_id")			private String	Id;
	@Expose 														private String	label;
	@Expose 														private String	brand;
	/**
	 * failureReason, lastFour, the two expiration fields and isVerified are read from snake_case
	 * keys such as "failure_reason" and "last_four"; renaming one of these keys breaks parsing
	 * silently, leaving null or 0.
	 */
	@Expose 							@SerializedName("failure_reason")	private String	failureReason;
	@Expose 															private String	type;
	@Expose 															private String	number;
	@Expose 							@SerializedName("last_four")		private String	lastFour;
	@Expose																private String	securityCode;
	/**
	 * The expiration month and year are primitive ints, so a missing key leaves 0 rather than
	 * null.
	 */
	@Expose 							@SerializedName("expiration_year")	private int		expirationYear;
	@Expose 							@SerializedName("expiration_month")	private int		expirationMonth;
	@Expose 														private boolean	primary;
	@Expose 							@SerializedName("is_verified")		private boolean	isVerified;
	@Expose 														private boolean	failed;
	
	public String getBrand()
	{
		return brand;
	}
	
	public int getExpirationMonth()
	{
		return expirationMonth;
	}
	
	public int getExpirationYear()
	{
		return expirationYear;
	}
	
	public String getFailureReason()
	{
		return failureReason;
	}
	
	public String getId()
	{
		return Id;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public String getLastFour()
	{
		return lastFour;
	}
	
	public String getNumber()
	{
		return number;
	}
	
	public String getSecurityCode()
	{
		return securityCode;
	}
	
	public String getType()
	{
		return type;
	}
	
	public boolean isFailed()
	{
		return failed;
	}
	
	/**
	 * The doubled "IsIs" comes from the field being named isVerified; any caller looking for
	 * isVerified() must use this name.
	 */
	public boolean isIsVerified()
	{
		return isVerified;
	}
	
	public boolean isPrimary()
	{
		return primary;
	}
	
	public void setBrand(String brand)
	{
		this.brand = brand;
	}
	
	public void setExpirationMonth(int expirationMonth)
	{
		this.expirationMonth = expirationMonth;
	}
	
	public void setExpirationYear(int expirationYear)
	{
		this.expirationYear = expirationYear;
	}
	
	public void setFailed(boolean failed)
	{
		this.failed = failed;
	}
	
	public void setFailureReason(String failureReason)
	{
		this.failureReason = failureReason;
	}
	
	public void setId(String id)
	{
		this.Id = id;
	}
	
	public void setIsVerified(boolean isVerified)
	{
		this.isVerified = isVerified;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public void setLastFour(String lastFour)
	{
		this.lastFour = lastFour;
	}
	
	public void setNumber(String number)
	{
		this.number = number;
	}
	
	public void setPrimary(boolean primary)
	{
		this.primary = primary;
	}
	
	public void setSecurityCode(String securityCode)
	{
		this.securityCode = securityCode;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}	
}

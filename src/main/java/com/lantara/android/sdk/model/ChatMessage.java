/*
 * One chat message: sender id, display name, text and creation time, all mapped by Gson.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ChatMessage
{
	@Expose private String 		user;
	@Expose private String		name;
	@Expose private String		message;
	/**
	 * The serialized name equals the field name, so there is no rename; the way the Date is parsed
	 * depends on the Gson date settings in use.
	 */
	@Expose @SerializedName("createdAt")	private Date	createdAt;
	
	/**
	 * getDate and setDate expose createdAt under a different name; no method here is named after
	 * the field.
	 */
	public Date getDate()
	{
		return createdAt;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getUser()
	{
		return user;
	}

	public void setDate(Date createdAt)
	{
		this.createdAt = createdAt;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setUser(String user)
	{
		this.user = user;
	}
}

/*
 * Pairs a driver's DriveSession with its Chat; both fields carry @Expose, so Gson keeps them even
 * when it filters out unannotated fields.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class AcceptedDriver
{
	@Expose private DriveSession		driver;
	@Expose private Chat				chat;
	
	public Chat getChat()
	{
		return chat;
	}

	public DriveSession getDriver()
	{
		return driver;
	}

	public void setChat(Chat chat)
	{
		this.chat = chat;
	}

	public void setDriver(DriveSession driver)
	{
		this.driver = driver;
	}	
}

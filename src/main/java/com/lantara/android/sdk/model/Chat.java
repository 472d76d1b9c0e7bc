/*
 * Chat state for one ride: unread counts for the rider and the driver side, plus the message list.
 * Gson fills and writes all three fields.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Chat
{
	@Expose	private int 				riderChatUnread;
	@Expose	private int 				driverChatUnread;
	/**
	 * The list starts empty, so getMessages is not null when the key is absent from the JSON;
	 * setMessages replaces it with the caller's list reference.
	 */
	@Expose	private List<ChatMessage>	messages	= new ArrayList<ChatMessage>();
	
	public int getDriverChatUnread()
	{
		return driverChatUnread;
	}

	public List<ChatMessage> getMessages()
	{
		return messages;
	}

	public int getRiderChatUnread()
	{
		return riderChatUnread;
	}

	public void setDriverChatUnread(int driverChatUnread)
	{
		this.driverChatUnread = driverChatUnread;
	}

	public void setMessages(List<ChatMessage> messages)
	{
		this.messages = messages;
	}

	public void setRiderChatUnread(int riderChatUnread)
	{
		this.riderChatUnread = riderChatUnread;
	}
}

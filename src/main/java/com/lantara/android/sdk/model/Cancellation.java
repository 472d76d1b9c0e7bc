/*
 * A read-only model: reason has a getter and no setter.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

/**
 * Why a ride was canceled; reason may be null or empty.
 */
public class Cancellation
{
	@Expose private String reason;

	public String getReason()
	{
		return reason;
	}
}

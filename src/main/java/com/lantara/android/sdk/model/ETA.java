/*
 * A read-only model; duration stays 0 when it is never set.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

/**
 * One arrival estimate of a quote; duration is in seconds.
 */
public class ETA
{
	@Expose private int duration;

	public int getDuration()
	{
		return duration;
	}
}

/*
 * A model with one exposed field, the proxy phone number.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

/**
 * The call routing for a ride: the number that connects the rider to the driver.
 */
public class Calls
{
	@Expose public String proxyPhone;
}

/*
 * Pricing parameters for a quote: currency, fares and rates for distance, duration, passengers and
 * waiting, plus a metered-fare flag. Most fields have a getter and a setter. The two constants
 * give the codes that rateDistanceUnit can hold.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.Locale;

public class Pricing
{
	/**
	 * These are the codes for rateDistanceUnit: 0 means miles and 1 means kilometres.
	 */
	public static final int DISTANCEUNIT_MILES = 0;
	public static final int DISTANCEUNIT_KILOMETERS = 1;
	
	/**
	 * Money amounts and rates are ints; minimumFare has no getter or setter, and meteredFare can
	 * only be read.
	 */
	@Expose	private int			minimumFare;
	@Expose	private String		currency;
	@Expose	private int			baseFare;
	@Expose	private int			rateDistance;
	@Expose	private int			rateDistanceUnit;
	@Expose	private int			rateDuration;
	@Expose	private int			rateDurationPrecision;
	@Expose	private int			ratePerPassenger;
	@Expose	private int			rateWaiting;
	@Expose	private boolean		meteredFare;
	
	public int getBaseFare()
	{
		return baseFare;
	}

	public String getCurrency()
	{
		// Upper-cases with Locale.US so the result does not depend on the device locale; for
		// example "usd" becomes "USD". It throws NullPointerException when currency is null.
		return currency.toUpperCase(Locale.US);
	}

	public int getRateDistance()
	{
		return rateDistance;
	}
	
	public int getRateDistanceUnit()
	{
		return rateDistanceUnit;
	}
	
	public int getRateDuration()
	{
		return rateDuration;
	}	

	public int getRateDurationPrecision()
	{
		return rateDurationPrecision;
	}	

	public int getRatePerPassenger()
	{
		return ratePerPassenger;
	}	
	
	public int getRateWaiting()
	{
		return rateWaiting;
	}
	
	public boolean isMeteredFare()
	{
		return meteredFare;
	}
	
	public void setBaseFare(int baseFare)
	{
		this.baseFare = baseFare;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public void setRateDistance(int rateDistance)
	{
		this.rateDistance = rateDistance;
	}
	
	/**
	 * Accepts any int; it is not checked against the DISTANCEUNIT constants.
	 */
	public void setRateDistanceUnit(int rateDistanceUnit)
	{
		this.rateDistanceUnit = rateDistanceUnit;
	}
	
	public void setRateDuration(int rateDuration)
	{
		this.rateDuration = rateDuration;
	}

	public void setRateDurationPrecision(int rateDurationPrecision)
	{
		this.rateDurationPrecision = rateDurationPrecision;
	}
	
	public void setRatePerPassenger(int ratePerPassenger)
	{
		this.ratePerPassenger = ratePerPassenger;
	}
	
	public void setRateWaiting(int rateWaiting)
	{
		this.rateWaiting = rateWaiting;
	}
}

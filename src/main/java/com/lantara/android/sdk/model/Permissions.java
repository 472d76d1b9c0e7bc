/*
 * A set of boolean permission flags read from JSON, covering pricing, payment methods, ride
 * updates, surcharges, tips, destinations and driver vehicles. The twelve fields each have a
 * getter, there are no setters, and every flag is false unless deserialization sets it. No field
 * carries @Expose.
 */
package com.lantara.android.sdk.model;

public class Permissions
{
	private boolean	viewPricing;
	private boolean	chargeCash;
	private boolean	chargeAccount;
	private boolean	chargeCredit;
	private boolean	markEnRoute;
	private boolean	updateRidePricing;
	private boolean	addSurcharges;
	private boolean	addTip;
	private boolean	updateRideDetails;
	private boolean viewAvailableDestination;
	private boolean	chargeInvoice;
	private boolean	canUseDriverVehicles;
	
	public Permissions()
	{
	}

	public boolean isAddSurcharges()
	{
		return addSurcharges;
	}

	public boolean isAddTip()
	{
		return addTip;
	}

	public boolean isCanUseDriverVehicles()
	{
		return canUseDriverVehicles;
	}

	public boolean isChargeAccount()
	{
		return chargeAccount;
	}

	public boolean isChargeCash()
	{
		return chargeCash;
	}

	public boolean isChargeCredit()
	{
		return chargeCredit;
	}
	
	public boolean isChargeInvoice()
	{
		return chargeInvoice;
	}
	
	public boolean isMarkEnRoute()
	{
		return markEnRoute;
	}
	
	public boolean isUpdateRideDetails()
	{
		return updateRideDetails;
	}
	
	public boolean isUpdateRidePricing()
	{
		return updateRidePricing;
	}
	
	public boolean isViewAvailableDestination()
	{
		return viewAvailableDestination;
	}
	
	public boolean isViewPricing()
	{
		return viewPricing;
	}
}

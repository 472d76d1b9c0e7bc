/*
 * A fare quote from the server: pricing, ETAs, duration, distance, a money breakdown (subtotal,
 * discount, surcharge, tax, tip, fee, total) and a validity flag. The money parts are ints and the
 * trip measures are floats. Nothing here computes total from the other parts; each is set or read
 * on its own.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Quote
{
	@Expose							private int			discount;
	@SerializedName( "_id" )		private String		id;
	@Expose							private Pricing		pricing;
	/**
	 * etas has no initializer and no setter, so getEtas returns null when the key is absent.
	 */
	@Expose							private List<ETA>	etas;
	/**
	 * duration and distance are floats and are read as they come; their units are not set here.
	 */
	@Expose							private float		duration;
	@Expose 						private float		distance;
	@Expose 						private int			subtotal;
	@Expose 						private int			total;
	@Expose 						private int			surcharge;
	@Expose 						private int			tax;
	@Expose 						private int			tip;
	@Expose 						private int			fee;
	@Expose 						private boolean		validEstimate;
	
	public int getDiscount()
	{
		return discount;
	}

	public float getDistance()
	{
		return distance;
	}

	public float getDuration()
	{
		return duration;
	}

	public List<ETA> getEtas()
	{
		return etas;
	}

	public int getFee()
	{
		return fee;
	}
	
	public String getId()
	{
		return id;
	}
	
	public Pricing getPricing()
	{
		return pricing;
	}
	
	public int getSubtotal()
	{
		return subtotal;
	}

	public int getSurcharge()
	{
		return surcharge;
	}

	public int getTax()
	{
		return tax;
	}
	
	public int getTip()
	{
		return tip;
	}

	public int getTotal()
	{
		return total;
	}

	/**
	 * Returns the flag as sent by the server; it does not check it against the other fields.
	 */
	public boolean isValidEstimate()
	{
		return validEstimate;
	}

	public void setDiscount(int discount)
	{
		this.discount = discount;
	}

	public void setDistance(float distance)
	{
		this.distance = distance;
	}
	
	public void setDuration(float duration)
	{
		this.duration = duration;
	}
	
	public void setFee(int fee)
	{
		this.fee = fee;
	}
	
	public void setPricing(Pricing pricing)
	{
		this.pricing = pricing;
	}

	public void setSubtotal(int subtotal)
	{
		this.subtotal = subtotal;
	}
	
	public void setSurcharge(int surcharge)
	{
		this.surcharge = surcharge;
	}
	
	public void setTax(int tax)
	{
		this.tax = tax;
	}
	
	public void setTip(int tip)
	{
		this.tip = tip;
	}
	
	public void setTotal(int total)
	{
		this.total = total;
	}
	
	public void setValidEstimate(boolean validEstimate)
	{
		this.validEstimate = validEstimate;
	}
}

/*
 * A driver's session as sent by the server: identity, contact details, photo, label, base and
 * current location, and two Vehicle references. Gson fills the @Expose fields; currentLocBearing
 * has no @Expose and no setter. Some fields, such as label, phoneFormatted and vehicle, can be
 * read but not set.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriveSession
{
	/**
	 * Pairs each status name with an int code (Unknown -1, Offline 0, Online 1); getValue returns
	 * that code, and nothing in this class converts active to or from the enum.
	 */
	public enum 		SessionStatus
	{
		Unknown( -1 ),
		Offline( 0 ),
		Online( 1 );
		
		private int value;
		
		SessionStatus( int value)
		{
			this.value = value;
		}
	
		public int getValue()
		{
			return value;
		}
	}
	
	@Expose	private int			active;
	@Expose	private String		createdAt;
	@Expose	private String		driver;
	/**
	 * The key "_id" maps to Id.
	 */
	@Expose	@SerializedName("_id")	private String		Id;
	@Expose	private String		firstName;
	@Expose	private String		lastName;
	@Expose	private String		photo;
	@Expose	private String		label;
	@Expose	private String		email;
	@Expose	private String		phone;
	@Expose	private String		phoneFormatted;
	/**
	 * Both location lists start empty and are returned and replaced by reference, not copied; a
	 * missing key leaves an empty list.
	 */
	@Expose	private List<Float>	baseLoc		= new ArrayList<Float>();
	@Expose	private List<Float>	currentLoc	= new ArrayList<Float>();
	private	float				currentLocBearing;
	/**
	 * car and vehicle are separate fields with separate getters; only car has a setter.
	 */
	@Expose private Vehicle		car;
	@Expose private Vehicle		vehicle;
	
	public DriveSession()
	{
	}
	
	public int getActive()
	{
		return active;
	}

	public List<Float> getBaseLoc()
	{
		return baseLoc;
	}

	public Vehicle getCar()
	{
		return car;
	}

	public String getCreatedAt()
	{
		return createdAt;
	}

	public List<Float> getCurrentLoc()
	{
		return currentLoc;
	}
	
	public float getCurrentLocBearing()
	{
		return currentLocBearing;
	}

	public String getDriver()
	{
		return driver;
	}

	public String getEmail()
	{
		return email;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getId()
	{
		return Id;
	}

	public String getLabel()
	{
		return label;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getPhone()
	{
		return phone;
	}
	
	public String getPhoneFormatted()
	{
		return phoneFormatted;
	}

	public String getPhoto()
	{
		return photo;
	}

	public Vehicle getVehicle()
	{
		return vehicle;
	}

	public void setActive(int active)
	{
		this.active = active;
	}
	
	public void setBaseLoc(List<Float> baseLoc)
	{
		this.baseLoc = baseLoc;
	}
	
	public void setCar(Vehicle car)
	{
		this.car = car;
	}
	
	public void setCreatedAt(String createdAt)
	{
		this.createdAt = createdAt;
	}

	public void setCurrentLoc(List<Float> currentLoc)
	{
		this.currentLoc = currentLoc;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	public void setId(String id)
	{
		this.Id = id;
	}
	
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	
	public void setPhoto(String photo)
	{
		this.photo = photo;
	}
}

/*
 * Holds airline data filled by deserialization; of the five fields, only the IATA code and the
 * name can be read back.
 */
package com.lantara.android.sdk.model;

public class Airline
{
	private boolean	active;
	private String	fs;
	private String	iata;
	private String	name;
	private String	icao;
	
	public String getIata()
	{
		return iata;
	}
	
	public String getName()
	{
		return name;
	}
}

/*
 * Read-only holder of a country's code, dial code and name; nothing in this class assigns them.
 */
package com.lantara.android.shared.model;

public class LocaleCountry {
	private String	code;			// "US",
	private String	dial_code;		// "+1",
	private String	name;			// "United States"
	
	public String getCode()			{ return code; }
	public String getDialCode()		{ return dial_code; }
	public String getName()			{ return name; }
}

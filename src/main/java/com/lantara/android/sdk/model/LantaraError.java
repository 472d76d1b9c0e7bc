/*
 * A read-only error body with plain fields and getters only; status reads 0 and error null until
 * they are set.
 */
package com.lantara.android.sdk.model;

/**
 * The backend's error body, {"error": "<message>", "status": <code>}. status is an app error code
 * (see ErrorUtils.CODE_*), not the HTTP status.
 */
public class LantaraError
{
	private String	error;
	private int		status;

	public String getError()
	{
		return error;
	}

	public int getStatus()
	{
		return status;
	}
}

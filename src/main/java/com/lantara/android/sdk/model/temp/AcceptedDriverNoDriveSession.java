package com.lantara.android.sdk.model.temp;

/**
 * The accepted driver of a DriverRide, without the DriveSession model. The app reads no member of
 * it.
 */
public class AcceptedDriverNoDriveSession {
}

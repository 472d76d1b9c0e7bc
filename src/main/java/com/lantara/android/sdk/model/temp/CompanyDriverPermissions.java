package com.lantara.android.sdk.model.temp;

/**
 * The company's "driver_permissions" settings. The app reads no member of it.
 */
public class CompanyDriverPermissions {
}

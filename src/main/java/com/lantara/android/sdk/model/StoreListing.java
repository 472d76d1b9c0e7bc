package com.lantara.android.sdk.model;

/**
 * The app's store listing in the app configuration. The app reads no member of it.
 */
public class StoreListing
{
}

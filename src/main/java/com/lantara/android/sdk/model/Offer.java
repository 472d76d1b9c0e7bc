package com.lantara.android.sdk.model;

/**
 * An offer made on a ride. The app reads no member of it.
 */
public class Offer
{
}

package com.lantara.android.sdk.model;

/**
 * The adjustment of a rate. The app reads no member of it.
 */
public class Adjustment
{
}

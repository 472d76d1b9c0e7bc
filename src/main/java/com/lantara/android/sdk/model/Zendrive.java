package com.lantara.android.sdk.model;

/**
 * The company's Zendrive settings. The app reads no member of it.
 */
public class Zendrive
{
}

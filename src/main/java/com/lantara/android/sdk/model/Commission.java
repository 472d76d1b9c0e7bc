package com.lantara.android.sdk.model;

/**
 * A commission entry of a transaction. The app reads no member of it.
 */
public class Commission
{
}

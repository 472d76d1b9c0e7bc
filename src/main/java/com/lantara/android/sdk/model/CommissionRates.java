package com.lantara.android.sdk.model;

/**
 * A commission rate entry of a surcharge. It has no known fields, so a new one is sent as {}.
 */
public class CommissionRates
{
}

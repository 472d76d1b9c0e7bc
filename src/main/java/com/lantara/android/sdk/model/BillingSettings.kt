/*
 * Billing options; the multi-transaction setting is optional and may be null.
 */
package com.lantara.android.sdk.model

data class BillingSettings(
    val multiTransaction: MultiTransaction?
)

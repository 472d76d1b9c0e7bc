/*
 * Holds one flag stating whether pre-payment is required.
 */
package com.lantara.android.sdk.model

data class PrePaySettings(
    val required: Boolean
)

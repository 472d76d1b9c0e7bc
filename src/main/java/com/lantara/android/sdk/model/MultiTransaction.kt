/*
 * Holds one flag stating whether multiple transactions are enabled.
 */
package com.lantara.android.sdk.model

data class MultiTransaction(
    val enabled: Boolean
)

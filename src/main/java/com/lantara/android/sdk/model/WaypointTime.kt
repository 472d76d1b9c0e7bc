/*
 * Holds four nullable timestamps: requested, actual, and the original and current estimates, all
 * with private setters.
 */
package com.lantara.android.sdk.model

import java.util.Date

@Suppress("unused")
class WaypointTime {
    var actual: Date? = null
        private set
    var estimatedCurrent: Date? = null
        private set
    var estimatedOriginal: Date? = null
        private set
    var requested: Date? = null
        private set
}

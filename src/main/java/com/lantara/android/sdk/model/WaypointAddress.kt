/*
 * Pairs requested and actual address strings, both nullable and externally read-only.
 */
package com.lantara.android.sdk.model

@Suppress("unused")
class WaypointAddress {
    var actual: String? = null
        private set
    var requested: String? = null
        private set
}

/*
 * A point as a coordinate list plus a type string, externally read-only.
 */
package com.lantara.android.sdk.model

@Suppress("unused")
class WaypointPoint {
    var coordinates: List<Double>? = null
        private set
    var type: String? = null
        private set
}

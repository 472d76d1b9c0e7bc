/*
 * Pairs requested and actual points, both nullable and externally read-only.
 */
package com.lantara.android.sdk.model

@Suppress("unused")
class WaypointGeoJson {
    var actual: WaypointPoint? = null
        private set
    var requested: WaypointPoint? = null
        private set
}

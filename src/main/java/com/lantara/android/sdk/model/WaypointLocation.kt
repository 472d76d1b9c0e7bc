/*
 * Combines address and GeoJSON data; unlike sibling classes, both fields are publicly settable.
 */
package com.lantara.android.sdk.model

@Suppress("unused")
class WaypointLocation {
    var address: WaypointAddress? = null
    var geoJson: WaypointGeoJson? = null
}

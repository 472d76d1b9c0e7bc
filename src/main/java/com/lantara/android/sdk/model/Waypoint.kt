/*
 * Groups extra data, location and times; every setter is private.
 */
package com.lantara.android.sdk.model

@Suppress("unused")
class Waypoint {
    var extra: WaypointExtra? = null
        private set
    var location: WaypointLocation? = null
        private set
    var time: WaypointTime? = null
        private set
}

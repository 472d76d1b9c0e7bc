package com.lantara.android.sdk.model

/**
 * The extra data of a waypoint. The app reads no member of it.
 */
class WaypointExtra

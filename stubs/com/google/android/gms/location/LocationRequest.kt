// Stand-in for Play services' LocationRequest: a priority over android.location's request, whose
// qualities have the same values as the priorities.
package com.google.android.gms.location

class LocationRequest private constructor(
    val priority: Int, internal val request: android.location.LocationRequest
) {
    class Builder(private val priority: Int, intervalMillis: Long) {
        private val builder = android.location.LocationRequest.Builder(intervalMillis).setQuality(priority)

        fun setMinUpdateIntervalMillis(millis: Long) = apply { builder.setMinUpdateIntervalMillis(millis) }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { builder.setMinUpdateDistanceMeters(meters) }
        fun build() = LocationRequest(priority, builder.build())
    }
}

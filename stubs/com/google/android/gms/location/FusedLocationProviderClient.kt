// Stand-in for Play services' fused location client: it hands on to android.location's
// LocationManager, high accuracy on the GPS provider and balanced power on the network provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)!!
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private fun provider(priority: Int) =
        if (priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.requestLocationUpdates(provider(request.priority), request.request,
            Handler(looper)::post, listener)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }

    /** The newest fix that either provider last gave, or null. */
    val lastLocation: Task<Location?>
        get() = Task.of {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.elapsedRealtimeNanos }
        }

    /** The provider's current fix: its last known one is enough here. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> =
        Task.of { manager.getLastKnownLocation(provider(priority)) }
}

// Stand-in for Play services' LocationServices: no Play services app runs here, so the client
// it gives hands on to android.location.LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

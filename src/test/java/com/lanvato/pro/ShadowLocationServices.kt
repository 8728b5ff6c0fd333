package com.lanvato.pro

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import java.util.Locale

/**
 * The device side of Google Play services for the runs: Robolectric's host carries no Play
 * services, so the fused location client answers the last location a test sets (none by default).
 */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        var lastLocation: Location? = null

        /**
         * Each call builds a new proxy. Only getLastLocation answers, with an already completed
         * task holding lastLocation. Any other client method throws with its own name.
         */
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)
            ) { _, method, _ ->
                if (method.name == "getLastLocation") Tasks.forResult(lastLocation)
                else throw UnsupportedOperationException(method.name)
            } as FusedLocationProviderClient
    }
}

/** The device's geocoder for the runs: every position is in the locality a test sets (none by default). */
@Implements(Geocoder::class)
class ShadowDeviceGeocoder {
    companion object {
        @JvmStatic
        var locality: String? = null
    }

    /**
     * The coordinates and maxResults are ignored. A set locality gives one address, and a null one
     * gives an empty list.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOfNotNull(locality?.let { name -> Address(Locale.FRENCH).apply { locality = name } })
}

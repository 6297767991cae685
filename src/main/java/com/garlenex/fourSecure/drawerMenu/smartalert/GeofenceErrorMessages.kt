package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes

/**
 * Contains utility methods for getting pre-defined error messages for display to
 * users in response to error conditions.
 */
object GeofenceErrorMessages {

    /**
     * Gets an error message for an Exception returned by the GeofencingClient.
     *
     * @param e A non-null Exception.
     */
    fun getErrorString(context: Context, e: Exception): String {
        // Only an ApiException carries a status code to map; every other exception gives the
        // unknown message.
        if (e is ApiException) {
            return getErrorString(context, e.statusCode)
        }

        return "unknown_geofence_error"
    }

    /**
     * Gets an error message for an error code returned by the GeofencingClient.
     *
     * @param errorCode An error code returned by the GeofencingClient.
     */
    fun getErrorString(context: Context, errorCode: Int): String {
        context.resources
        // These are fixed code names, not localized text; any unlisted code gives the same unknown
        // string.
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "GEOFENCE_NOT_AVAILABLE"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "GEOFENCE_TOO_MANY_GEOFENCES"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
            else -> "unknown_geofence_error"
        }
    }
}

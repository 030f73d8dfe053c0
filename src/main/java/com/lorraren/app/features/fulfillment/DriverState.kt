/*
 * Builds the driver's dispatch state from a JSON payload, turning the nested vehicle, offer and
 * current-mission objects into typed values or null.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.Json

// The driver's dispatch state: the Available toggle, the current vehicle,
// and any pending offer or current mission.
data class DriverState(
    val available: Boolean = false,
    val vehicle: Vehicle? = null,
    val offer: Mission? = null,
    val currentMission: Mission? = null,
    val offerTimeoutSeconds: Int = 60,
) {
    companion object {
        fun from(j: Json): DriverState {
            // Each nested object is parsed only when its id reads as non-empty, so an absent or
            // id-less object yields null; a missing timeout falls back to 60 seconds.
            val vehicle = if (j["vehicle"]["id"].nonEmpty != null) Vehicle.from(j["vehicle"]) else null
            val offer = if (j["offer"]["id"].nonEmpty != null) Mission.from(j["offer"]) else null
            val current = if (j["currentMission"]["id"].nonEmpty != null) Mission.from(j["currentMission"]) else null
            return DriverState(
                available = j["available"].bool,
                vehicle = vehicle,
                offer = offer,
                currentMission = current,
                offerTimeoutSeconds = j["offerTimeoutSeconds"].int ?: 60,
            )
        }
    }
}

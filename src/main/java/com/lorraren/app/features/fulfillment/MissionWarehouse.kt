/*
 * Builds an optional warehouse location from JSON and returns null instead of a partial object.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.Json

/** Entrepot de la course. */
data class MissionWarehouse(val name: String, val address: String?, val lat: Double, val lng: Double) {
    companion object {
        fun from(j: Json): MissionWarehouse? {
            // Sans nom ou coordonnees, pas d'entrepot.
            if (j["name"].nonEmpty == null || j["lat"].double == null || j["lng"].double == null) return null
            // Each key is read a second time after the guard, so the !! operators rely on the same
            // keys yielding the same values again.
            return MissionWarehouse(
                name = j["name"].nonEmpty!!,
                address = j["address"].nonEmpty,
                lat = j["lat"].double!!,
                lng = j["lng"].double!!,
            )
        }
    }
}

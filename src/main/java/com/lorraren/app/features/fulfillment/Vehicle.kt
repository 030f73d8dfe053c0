package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.Json

/** Véhicule avec ses capacités de charge. */
data class Vehicle(
    val id: String,
    val label: String,
    val plate: String,
    val maxWeightKg: Double,
    val maxVolumeM3: Double = 0.0,
) {
    /**
     * The camelCase key wins. For plate, an empty value also falls back. Missing brand or model is
     * dropped, so "Ford" alone gives "Ford", and neither gives "Vehicule".
     */
    companion object {
        /** Depuis le JSON de l'API (champs en camelCase, sinon noms de repli). */
        fun from(j: Json) = Vehicle(
            id = j["id"].stringValue,
            label = listOfNotNull(j["brand"].nonEmpty, j["model"].nonEmpty).joinToString(" ").ifEmpty { "Vehicule" },
            plate = j["plateNumber"].nonEmpty ?: j["plate_number"].stringValue,
            maxWeightKg = j["maxWeightKg"].double ?: j["maxWeight"].doubleValue,
            maxVolumeM3 = j["maxVolumeM3"].double ?: j["maxVolume"].doubleValue,
        )
    }
}

/*
 * Models one delivery mission and builds it from a JSON payload. The from() method reads the API
 * fields, merges the vehicle parts into one label and turns the relative offer countdown into an
 * absolute deadline. The derived properties then compute availability, the display number, the
 * delivered count and the total from that state.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.Json
import java.util.Date

/** One mission / delivery load. */
data class Mission(
    val id: String,
    val status: MissionStatus,
    val preparerId: String?,
    val driverId: String?,
    val vehicleId: String?,
    val vehicle: String?,
    val notes: String?,
    val orderCount: Int,
    val createdAt: Date,
    val stops: List<MissionStop>,
    val updatedAt: Date = createdAt,
    val unitCount: Int = 0,
    val deliveryDate: String? = null,
    val preparerName: String? = null,
    val driverName: String? = null,
    val totalWeightKg: Double = 0.0,
    val totalVolumeM3: Double = 0.0,
    val reference: String? = null,
    val offerDeadline: Long? = null,
    val loadIssue: String? = null,
    val amountDue: Double = 0.0,
    val amountReceived: Double? = null,
    val warehouse: MissionWarehouse? = null,
    val driverPhone: String? = null,
    private val apiTotal: Double? = null
) {
    /**
     * A mission is available only when it is ACCEPTED and no preparer is assigned yet.
     */
    val isAvailable: Boolean get() = status == MissionStatus.ACCEPTED && preparerId == null

    /**
     * A null preparerId gives null, and null == true is false, so unassigned missions return
     * false.
     */
    fun isPreparedBy(userId: String): Boolean = preparerId?.let { sameId(it, userId) } == true

    /**
     * Without a reference, an id of "ab-cd-ef-gh" loses its hyphens, keeps "abcdef" and becomes
     * "MIS-ABCDEF".
     */
    val number: String get() = reference ?: ("MIS-" + id.replace("-", "").take(6).uppercase())

    val deliveredCount: Int get() = stops.count { it.isDelivered }

    /**
     * Stop totals win over the API total, so stops of 10.0 and 5.5 give 15.5 whatever totalAmount
     * says.
     */
    val total: Double get() = if (stops.isEmpty()) (apiTotal ?: 0.0) else stops.sumOf { it.total }

    companion object {
        fun from(j: Json): Mission {
            val stops = j["orders"].array.map { MissionStop.from(it) }
            // Brand and model are joined with a space, and the result is null when both are
            // missing.
            val vehicle = listOfNotNull(j["vehicleBrand"].nonEmpty, j["vehicleModel"].nonEmpty)
                .joinToString(" ").takeIf { it.isNotEmpty() }
            // This gives "brand model · plate" and falls back to vehicleName, then to "", which
            // becomes null below.
            val vehiclePrimary = listOfNotNull(vehicle, j["vehiclePlate"].nonEmpty)
                .joinToString(" · ").ifEmpty { j["vehicleName"].nonEmpty ?: "" }
            // orderCount is never below the parsed stop count. An offerSecondsLeft of 90 becomes
            // the current time plus 90000 ms, fixed when parsing.
            return Mission(
                id = j["id"].stringValue,
                status = MissionStatus.fromApi(j["status"].string),
                preparerId = j["preparerId"].nonEmpty,
                driverId = j["driverId"].nonEmpty,
                vehicleId = j["vehicleId"].nonEmpty,
                vehicle = vehiclePrimary.takeIf { it.isNotEmpty() },
                notes = j["notes"].nonEmpty,
                orderCount = maxOf(j["orderCount"].intValue, stops.size),
                createdAt = j["createdAt"].date ?: Date(),
                stops = stops,
                updatedAt = j["updatedAt"].date ?: j["createdAt"].date ?: Date(),
                unitCount = j["unitCount"].intValue,
                deliveryDate = j["deliveryDate"].nonEmpty,
                preparerName = j["preparerName"].nonEmpty,
                driverName = j["driverName"].nonEmpty,
                totalWeightKg = j["totalWeightKg"].doubleValue,
                totalVolumeM3 = j["totalVolumeM3"].doubleValue,
                reference = j["reference"].nonEmpty,
                offerDeadline = j["offerSecondsLeft"].int?.let { System.currentTimeMillis() + it * 1000L },
                loadIssue = j["loadIssue"].nonEmpty,
                amountDue = j["amountDue"].doubleValue,
                amountReceived = j["amountReceived"].double,
                warehouse = MissionWarehouse.from(j["warehouse"]),
                driverPhone = j["driverPhone"].nonEmpty,
                apiTotal = j["totalAmount"].double
            )
        }
    }
}

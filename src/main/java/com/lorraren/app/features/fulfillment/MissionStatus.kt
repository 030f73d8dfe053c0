/*
 * Lists the statuses of a delivery run. Each status carries its API string, a French display
 * title, an icon and a color resource. fromApi turns a server string into a status, and step gives
 * the status's position on the seven-entry TIMELINE.
 */
package com.lorraren.app.features.fulfillment

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.lorraren.app.R

/** Cycle de vie d'une course. */
enum class MissionStatus(
    val api: String,
    val title: String,
    @DrawableRes val icon: Int,
    @ColorRes val colorRes: Int,
) {
    DRAFT("draft", "En constitution", R.drawable.ic_inventory, R.color.info),
    OFFERED("offered", "Proposee au livreur", R.drawable.ic_bell_fill, R.color.info),
    ACCEPTED("accepted", "A charger", R.drawable.ic_inbox, R.color.brand),
    LOADING("loading", "Chargement", R.drawable.ic_box, R.color.brand),
    LOADED("loaded", "Chargement a verifier", R.drawable.ic_done_all, R.color.brand),
    READY("ready", "Prete au depart", R.drawable.ic_verified, R.color.brand),
    IN_TRANSIT("in_transit", "En livraison", R.drawable.ic_truck, R.color.warning),
    SETTLEMENT("settlement", "Versement a faire", R.drawable.ic_cash, R.color.warning),
    COMPLETED("completed", "Terminee", R.drawable.ic_check_circle, R.color.success),
    CANCELLED("cancelled", "Annulee", R.drawable.ic_cancel, R.color.danger);

    /**
     * Both terminal states count as done, but only COMPLETED appears on TIMELINE.
     */
    val isDone: Boolean get() = this == COMPLETED || this == CANCELLED
    /**
     * These are the two states before ACCEPTED, while the run is still being put together or
     * offered.
     */
    val isBuilding: Boolean get() = this == DRAFT || this == OFFERED

    /** Position sur la frise (0 = accepte ... 6 = terminee). */
    val step: Int get() = TIMELINE.indexOf(this).coerceAtLeast(0)

    companion object {
        // DRAFT, OFFERED and CANCELLED are absent here, so indexOf returns -1 for them and step
        // coerces that to 0, the same step as ACCEPTED.
        val TIMELINE =
            listOf(ACCEPTED, LOADING, LOADED, READY, IN_TRANSIT, SETTLEMENT, COMPLETED)

        // Lowercases the input before comparing it with api, so "IN_TRANSIT" maps to IN_TRANSIT.
        // Null or unrecognised strings fall back to DRAFT.
        fun fromApi(s: String?): MissionStatus =
            entries.firstOrNull { it.api == s?.lowercase() } ?: DRAFT
    }
}

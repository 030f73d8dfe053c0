package com.lorraren.app.features.orders

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.lorraren.app.R

/** Cycle de vie d'une commande. */
enum class OrderStatus(
    val api: String,
    val title: String,
    @DrawableRes val icon: Int,
    @ColorRes val colorRes: Int,
) {
    PENDING("pending", "En attente", R.drawable.ic_clock, R.color.info),
    PREPARING("preparing", "En preparation", R.drawable.ic_box, R.color.brand),
    READY("ready", "Prete", R.drawable.ic_verified, R.color.brand),
    PICKED_UP("picked_up", "Recuperee", R.drawable.ic_bag, R.color.warning),
    DELIVERING("delivering", "En livraison", R.drawable.ic_truck, R.color.warning),
    DELIVERED("delivered", "Livree", R.drawable.ic_check_circle, R.color.success),
    CANCELLED("cancelled", "Annulee", R.drawable.ic_cancel, R.color.danger),
    PROBLEMATIC("problematic", "Probleme", R.drawable.ic_warning, R.color.danger);

    /** Position sur la frise (0 = en attente ... 5 = livree). */
    val step: Int get() = TIMELINE.indexOf(this).coerceAtLeast(0)

    companion object {
        // CANCELLED and PROBLEMATIC are off the timeline, so step returns 0 for them.
        val TIMELINE = listOf(PENDING, PREPARING, READY, PICKED_UP, DELIVERING, DELIVERED)

        // Unknown or null values map to PENDING; the input is lowercased.
        fun fromApi(s: String?): OrderStatus =
            entries.firstOrNull { it.api == s?.lowercase() } ?: PENDING
    }
}

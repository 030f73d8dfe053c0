/*
 * Shows warehouse missions in one of three lists, chosen through a filter bar. The tab index
 * selects the list and the empty-state texts. Picking a filter stores the new index and
 * re-renders.
 */
package com.lorraren.app.features.fulfillment

import android.view.View

/** Vue d'ensemble des missions de l'entrepôt, filtrée par statut. */
class WarehouseFragment : BoardListFragment() {
    override val screenTitle = "Entrepot"
    override val pageName = "missions_warehouse"
    override val showPreparer = true
    private val tabs = listOf("En constitution", "En chargement", "Pretes")
    private var tab = 1    // par défaut "En chargement"

    /**
     * Index 0 gives building, 1 in progress, and any other value gives ready.
     */
    override fun missions(s: BoardStore.State) = when (tab) {
        0 -> s.warehouseBuilding; 1 -> s.warehouseInProgress; else -> s.warehouseReady
    }

    override fun setup() {
        b.filters.visibility = View.VISIBLE
        b.filters.setOptions(tabs)
        b.filters.select(tab, false)
        // tab must be updated before render(), because missions and the empty texts read it.
        b.filters.onSelect = { tab = it; render() }
    }

    /**
     * These are getters, so the text follows the current tab. For example, tab 2 gives "Aucune
     * mission pretes".
     */
    override val emptyTitle: String get() = "Aucune mission ${tabs[tab].lowercase()}"
    override val emptyMessage: String get() =
        if (tab == 0) "Commandes regroupees par le systeme, en attente de l'acceptation d'un livreur."
        else "Vue d'ensemble des missions de l'entrepot."
}

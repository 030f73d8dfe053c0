/*
 * Gives BoardListFragment the page name, title and empty-state texts for the ready-missions
 * screen, and picks the board state's `readyByMe` list as its missions.
 */
package com.lorraren.app.features.fulfillment

/** Missions that are ready for the current user. */
class ReadyMissionsFragment : BoardListFragment() {
    override val pageName = "missions_ready"
    override val screenTitle = "Pretes"
    override val emptyTitle = "Aucune mission prete"
    override val emptyMessage = "Les missions que vous chargez aujourd'hui apparaissent ici."
    override fun missions(state: BoardStore.State) = state.readyByMe
}

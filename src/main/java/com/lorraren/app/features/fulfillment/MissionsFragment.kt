/*
 * Shows one staff role's missions as a filterable list and rebuilds the rows whenever state
 * changes. onBind sets up the bar, insets, filter selector and pull-to-refresh, draws the
 * placeholder state, then starts a load; onReappear reloads. load writes the shared missions,
 * loading and failed fields, and render reads them to choose what to draw. Subclasses supply role
 * and openMission, and may enable canCreate with createMission.
 */
package com.lorraren.app.features.fulfillment

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.databinding.FragmentListBinding
import com.lorraren.app.design.SkeletonView
import com.lorraren.app.design.col
import com.lorraren.app.design.dp
import com.lorraren.app.design.dpi
import com.lorraren.app.design.missionRow
import com.lorraren.app.features.main.MainFragment

/**
 * Mission list shared by the staff roles. Tap → mission detail. When `canCreate` is set a "+"
 * action creates a mission; the subclass only supplies the `role` + navigation.
 */
abstract class MissionsFragment : BaseFragment<FragmentListBinding>(FragmentListBinding::inflate) {

    override val pageName = "missions"

    /**
     * Passed to FulfillmentRepository.missions to pick which missions load.
     */
    protected abstract val role: String
    /**
     * Gates both the "+" action and the empty-state wording and button.
     */
    protected open val canCreate: Boolean = false

    protected abstract fun openMission(m: Mission)

    private var missions: List<Mission> = emptyList()
    private var filter = Filter.ACTIVE
    /**
     * Starts true so the first render shows skeletons; load sets it false on success or failure
     * and nothing sets it back.
     */
    private var loading = true
    private var failed = false

    private enum class Filter(val title: String) { ACTIVE("En cours"), DONE("Terminees") }

    override fun onBind(savedInstanceState: Bundle?) { b.apply {
        requireContext().run {
            topBar.asRoot(); topBar.title = "Missions"; largeTitle.text = "Missions"
            topBar.followLargeTitle(scroll, largeTitle)
            if (canCreate) b.topBar.addIconAction(R.drawable.ic_plus) { createMission() }
            search.isGone = true
            content.padTopInset()
            // Keep the last rows clear of the navigation bar and the bottom overlay.
            ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
                v.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + dpi(MainFragment.TAB_BAR_SPACE_DP))
                insets
            }

            filters.setOptions(Filter.entries.map { it.title })
            // Options come from Filter.entries in the same order, so index i maps back to the
            // right filter.
            filters.onSelect = { i -> filter = Filter.entries[i]; render() }
            refresh.setColorSchemeColors(col(R.color.brand))
            // The spinner is cleared after load returns; load catches Exception, so a failed fetch
            // still reaches this line.
            refresh.setOnRefreshListener { launch { load(); b.refresh.isRefreshing = false } }

            // Render before loading so skeletons appear immediately.
            render()
            launch { load() }
        }
    }}

    override fun onReappear() { super.onReappear(); launch { load() } }

    protected open fun createMission() {}

    suspend fun load() {
        try { missions = FulfillmentRepository.missions(role); failed = false }
        catch (e: Exception) {
            // Keep whatever we already showed; only surface the failure state when there is nothing.
            failed = missions.isEmpty()
        }
        loading = false
        if (hasView) render()
    }

    /**
     * Recomputed on every read: ACTIVE keeps missions not done, DONE keeps done ones, newest
     * createdAt first.
     */
    private val filtered get() = missions.filter { if (filter == Filter.ACTIVE) !it.status.isDone else it.status.isDone }
        .sortedByDescending { it.createdAt }

    private fun render() { b.apply {
        requireContext().run {
            // Every render clears and rebuilds the list.
            list.removeAllViews()
            empty.isGone = true
            // Priority is loading, then failure, then empty, then rows.
            when {
                loading -> repeat(3) { list.addView(SkeletonView(this).apply { radius = dp(24) }, LinearLayout.LayoutParams(MATCH_PARENT, dpi(110)).apply { bottomMargin = dpi(12) }) }
                failed -> { empty.isVisible = true; empty.set(R.drawable.ic_wifi_off, "Connexion impossible", "Impossible de charger les missions.", "Reessayer") { launch { load() } } }
                filtered.isEmpty() -> { empty.isVisible = true; empty.set(R.drawable.ic_truck, "Aucune mission",
                    if (canCreate) "Regroupez les commandes pretes dans une mission de livraison." else "Vos missions assignees apparaitront ici.",
                    if (canCreate && filter == Filter.ACTIVE) "Creer une mission" else null) { createMission() } }
                else -> filtered.forEach { m ->
                    list.addView(missionRow(m) { openMission(m) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpi(12) })
                }
            }
        }
    }}
}

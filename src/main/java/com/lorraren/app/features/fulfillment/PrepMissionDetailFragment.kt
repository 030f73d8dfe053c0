/*
 * Shows one fulfillment mission to a preparer and lets them start or finish its loading. The page
 * opens with a progress bar; load() fetches the mission and its products from
 * FulfillmentRepository, and render() rebuilds the whole content from those two fields each time.
 * A collector on BoardStore.state reloads the page when the board's copy of this mission differs
 * in status or load issue. The bottom actions call the repository, then reload this page and
 * BoardStore so both show the server's new state.
 */
package com.lorraren.app.features.fulfillment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.missionHeader
import com.lorraren.app.design.panel
import com.lorraren.app.design.productLine
import com.lorraren.app.design.propertyRow
import com.lorraren.app.design.rounded
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.stopsCard
import com.lorraren.app.design.tag
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.design.withAlpha
import java.util.Locale

class PrepMissionDetailFragment : PageFragment() {

    override val pageName: String get() = "mission_${missionId}"
    override val title = "Mission"

    companion object {
        /**
         * The id is stored under "id", which missionId reads back; an instance not built through
         * create has no arguments, so requireArguments() throws on first use.
         */
        fun create(id: String) = PrepMissionDetailFragment().apply { arguments = bundleOf("id" to id) }
    }

    private val missionId: String get() = requireArguments().getString("id")!!
    private val me: String get() = UserSession.current.id

    /**
     * Stays null until the first successful load; the board collector ignores changes until then,
     * and the error view only replaces the page while it is still null.
     */
    private var mission: Mission? = null
    private var products: List<ConsolidatedProduct> = emptyList()

    override fun buildPage(savedInstanceState: Bundle?) {
        enableRefresh { load() }
        content.addView(ProgressBar(requireContext()), lp(ViewGroup.LayoutParams.MATCH_PARENT, requireContext().dpi(200)))
        // Reload when the mission's status or load issue changes on the board
        collectOnView(BoardStore.state) { st ->
            st.missions.firstOrNull { it.id == missionId }?.let {
                // Compares against the last loaded copy, e.g. board says LOADING while mission is
                // ACCEPTED, so load() runs; once it stores the new mission the values match and no
                // further reload happens.
                if (mission != null && (it.status != mission?.status || it.loadIssue != mission?.loadIssue)) load()
            }
        }
        launch { load() }
    }

    private suspend fun load() {
        try {
            mission = FulfillmentRepository.mission(missionId)
            // Products are fetched only while the list is empty, so later reloads keep the first
            // non-empty list; a failed fetch gives an empty list and the card keeps showing its
            // loading text.
            if (products.isEmpty()) {
                products = runCatching { FulfillmentRepository.missionProducts(missionId) }.getOrElse { emptyList() }
            }
        } catch (e: Exception) {
            // A failed refresh after an earlier success leaves the last rendered page in place;
            // only a first failure shows the empty state, whose retry calls load() again.
            if (mission == null && hasView) {
                content.removeAllViews(); add(EmptyStateView(requireContext()).set(R.drawable.ic_wifi_off,
                    "Mission introuvable", "Impossible de charger cette mission.", "Reessayer") { launch { load() } })
            }
            return
        }
        // The view may have been destroyed while the repository call was suspended, so rendering
        // is skipped then.
        if (hasView) render()
    }

    private fun render() {
        val ctx = requireContext(); val m = mission ?: return
        b.topBar.title = m.number

        content.removeAllViews()
        add(ctx.missionHeader(m), 8)

        // banner() yields a message and a color resource; the label gets that color as text and at
        // 10% alpha as its rounded background.
        banner(m)?.let { (msg, color) ->
            val col = ctx.col(color)
            val label = ctx.text(msg, 15f, Fonts.medium(ctx), col)
            label.background = ctx.rounded(col.withAlpha(0.1f), 18)
            label.setPadding(ctx.dpi(14), ctx.dpi(14), ctx.dpi(14), ctx.dpi(14))
            add(label, 14)
        }

        val card = ctx.vstack(18, ctx.panel())
        val head = ctx.hstack()
        head.addView(TextView(ctx).apply { eyebrow("Articles a charger") }, lp(0, -2, 1f))
        // The tag shows the summed quantities, e.g. lines of 3 and 2 give "5 unites".
        if (products.isNotEmpty()) head.addView(ctx.tag("${products.sumOf { it.totalQuantity }} unites", ctx.col(R.color.gold_deep)))
        card.addView(head)
        if (products.isEmpty()) card.addView(ctx.text("Chargement des articles…", 15f, Fonts.regular(ctx), ctx.col(R.color.secondary_label)), lp().apply { bottomMargin = ctx.dpi(12) })
        products.forEach { c ->
            card.addView(ctx.productLine(c.name, c.imageUrl, c.totalQuantity, c.unitPrice, c.totalPrice), lp().apply { bottomMargin = ctx.dpi(12) })
        }
        add(card, 14)

        add(ctx.stopsCard(m.stops), 14)

        val info = ctx.vstack(0, ctx.panel(22))
        info.addView(ctx.propertyRow(R.drawable.ic_calendar, "Livraison", m.deliveryDate ?: "Aujourd'hui"))
        info.addView(ctx.propertyRow(R.drawable.ic_truck, "Vehicule", m.vehicle ?: "Choisi par le systeme"))
        // Locale.FRANCE uses a comma decimal separator, so 12.5 kg and 0.3 m³ print as "12,5 kg ·
        // 0,30 m³".
        info.addView(ctx.propertyRow(R.drawable.ic_box, "Charge", String.format(Locale.FRANCE, "%.1f kg · %.2f m³", m.totalWeightKg, m.totalVolumeM3)))
        info.addView(ctx.propertyRow(R.drawable.ic_person, "Preparateur", m.preparerName ?: "Non pris"))
        // While the mission is building, the waiting text is shown even when a driver name is
        // present.
        info.addView(ctx.propertyRow(R.drawable.ic_person_fill, "Livreur", if (m.status.isBuilding) "En attente d'acceptation" else (m.driverName ?: "Livreur"), false))
        add(info, 14)

        // Action
        when {
            // An available mission, or an accepted one this user already prepares, can start
            // loading; a loading one this user prepares can be marked done; every other case hides
            // the bottom bar.
            m.isAvailable || (m.status == MissionStatus.ACCEPTED && m.isPreparedBy(me)) ->
                bottomButton("Commencer le chargement") { act(it, "Chargement demarre") { FulfillmentRepository.startLoading(m.id) } }
            m.status == MissionStatus.LOADING && m.isPreparedBy(me) ->
                bottomButton("Chargement termine") { markReady(it) }
            else -> b.bottom.visibility = View.GONE
        }
    }

    private fun banner(m: Mission): Pair<String, Int>? {
        val driver = m.driverName ?: "le livreur"
        // The first matching branch wins, e.g. a LOADING mission held by another preparer shows
        // "prise par" even if it has a load issue.
        return when {
            m.status.isBuilding -> "Mission en constitution : vous pourrez la charger quand un livreur l'aura acceptee." to R.color.info
            m.status in setOf(MissionStatus.ACCEPTED, MissionStatus.LOADING) && m.preparerId != null && !m.isPreparedBy(me) ->
                "Mission prise par ${m.preparerName ?: "un autre preparateur"}" to R.color.warning
            m.status == MissionStatus.LOADING && m.loadIssue != null -> "$driver signale : ${m.loadIssue}" to R.color.warning
            m.status == MissionStatus.ACCEPTED -> "$driver a accepte la mission et vient se garer au lieu de chargement." to R.color.brand
            m.status == MissionStatus.LOADED -> "Chargement termine · $driver le verifie." to R.color.brand
            m.status in setOf(MissionStatus.READY, MissionStatus.IN_TRANSIT, MissionStatus.SETTLEMENT, MissionStatus.COMPLETED) ->
                "Chargement valide par $driver · ${m.status.title.lowercase()}" to R.color.success
            else -> null
        }
    }

    /**
     * Unlike act, a failure here only resets the button and does not reload the page.
     */
    private fun markReady(button: MaterialButton) {
        button.setLoading(true)
        launch {
            try { FulfillmentRepository.missionReady(missionId); toastSuccess("Chargement termine. Le livreur va le verifier."); load(); BoardStore.load() }
            catch (e: Exception) { toastError(e); if (hasView) button.setLoading(false) }
        }
    }

    /**
     * call holds the repository request; success is the toast text shown only when call returns
     * without throwing.
     */
    private fun act(button: MaterialButton, success: String, call: suspend () -> Unit) {
        button.setLoading(true)
        launch {
            // Reloads even when the call fails, so the page re-renders from the server's current
            // mission; the button is reset first in case that reload fails too.
            try { call(); toastSuccess(success); load(); BoardStore.load() }
            catch (e: Exception) { toastError(e); if (hasView) button.setLoading(false); load() }
        }
    }
}

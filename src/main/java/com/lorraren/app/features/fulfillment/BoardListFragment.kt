/*
 * Provides a base fragment that draws a fulfillment mission list from the shared BoardStore state.
 * On bind it sets up the top bar, insets and pull-to-refresh, then runs the subclass setup hook.
 * It then collects BoardStore.state so that every emission re-renders the screen, and starts a
 * load. Each render rebuilds the header and list from scratch, showing skeletons, an error with
 * retry, an empty state or one card per mission. Subclasses supply the mission filter, the titles
 * and the empty texts, and may add a header and enable the preparer tag.
 */
package com.lorraren.app.features.fulfillment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible

import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.databinding.FragmentListBinding
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.SkeletonView
import com.lorraren.app.design.StatusPillView
import com.lorraren.app.design.col
import com.lorraren.app.design.dp
import com.lorraren.app.design.dpi
import com.lorraren.app.design.hstack
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.lp
import com.lorraren.app.design.panel
import com.lorraren.app.design.pressable
import com.lorraren.app.design.tag
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.features.main.MainFragment
import com.lorraren.app.nav.push

/**
 * Base des écrans de liste de missions du circuit fulfillment : en-tête, lignes de mission et
 * états chargement / erreur / vide.
 */
abstract class BoardListFragment : BaseFragment<FragmentListBinding>(FragmentListBinding::inflate) {

    /**
     * When true, a card with a preparer name shows the preparer tag in place of the driver or
     * weight tag.
     */
    protected open val showPreparer = false

    /** Missions à afficher pour l'état donné. */
    protected abstract fun missions(s: BoardStore.State): List<Mission>
    /** Bloc d'en-tête, ajouté dans `b.header`. */
    protected open fun header(s: BoardStore.State) {}
    protected abstract val screenTitle: String
    protected abstract val emptyTitle: String
    protected abstract val emptyMessage: String
    /**
     * Hook run once per bind, after the refresh wiring and before state collection and the first
     * load.
     */
    protected open fun setup() {}

    override fun onBind(savedInstanceState: Bundle?) {
        val ctx = requireContext()
        b.topBar.asRoot()
        // The same title is set on both the compact bar and the large title.
        b.topBar.setTitle(screenTitle); b.largeTitle.setText(screenTitle)
        b.topBar.followLargeTitle(b.scroll, b.largeTitle)
        b.search.isVisible = false; b.filters.isVisible = false; b.content.padTopInset()
        // Bottom padding: navigation bar inset plus 96dp.
        ViewCompat.setOnApplyWindowInsetsListener(b.scroll) { v, windowInsets ->
            val bottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom + ctx.dpi(MainFragment.TAB_BAR_SPACE_DP))
            windowInsets
        }
        b.refresh.setColorSchemeColors(ctx.col(R.color.brand))
        // The spinner is cleared only once load returns inside the coroutine.
        b.refresh.setOnRefreshListener { launch { BoardStore.load(); b.refresh.isRefreshing = false } }
        setup()
        // Every state emitted while the view exists rebuilds the whole screen through render.
        collectOnView(BoardStore.state) { render(it) }
        launch { BoardStore.load() }
    }

    /**
     * Reloads whenever the screen reappears, for example after returning from a mission detail
     * opened from a card.
     */
    override fun onReappear() { super.onReappear(); launch { BoardStore.load() } }

    /**
     * Defaults to the current store value, so it can be called without waiting for an emission.
     */
    protected fun render(s: BoardStore.State = BoardStore.state.value) {
        // Returns early when the view is gone, since every step below touches the bindings.
        if (!hasView) return
        val ctx = requireContext()
        // Both containers are cleared before rebuilding, so header implementations must add fresh
        // views on every call.
        b.header.removeAllViews(); header(s)
        b.list.removeAllViews(); b.empty.isVisible = false
        val rows = missions(s)
        // The first matching branch wins: loading beats failed, and failed beats empty. For
        // example, a failed state that still has rows shows only the error.
        when {
            // Three full-width skeleton cards, each 110dp high, stand in for missions while
            // loading.
            s.loading -> repeat(3) {
                b.list.addView(SkeletonView(ctx).apply { radius = ctx.dp(24) },
                    LinearLayout.LayoutParams(-1, ctx.dpi(110)).apply { bottomMargin = ctx.dpi(12) })
            }
            s.failed -> {
                b.empty.isVisible = true
                b.empty.set(R.drawable.ic_wifi_off, "Connexion impossible",
                    "Impossible de charger les missions.", "Reessayer") { launch { BoardStore.load() } }
            }
            rows.isEmpty() -> {
                b.empty.isVisible = true
                b.empty.set(R.drawable.ic_box, emptyTitle, emptyMessage)
            }
            else -> rows.forEach { m ->
                b.list.addView(boardRow(m), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dpi(12) })
            }
        }
    }

    /** Carte d'une mission : badge de statut, numéro, nombre de boutiques et d'articles, pastille
     *  de statut, puis véhicule et préparateur, livreur ou poids. */
    private fun boardRow(m: Mission): View {
        val ctx = requireContext()
        val color = ctx.col(m.status.colorRes)
        val card = ctx.vstack(16, ctx.panel(24))
        val top = ctx.hstack().apply {
            addView(ctx.iconBadge(m.status.icon, color, size = 46))
            addView(ctx.vstack().apply {
                addView(ctx.text(m.number, 17f, Fonts.semibold(ctx)))
                // The plural suffix is added only above one: 1 gives "1 boutique", 0 gives "0
                // boutique" and 3 gives "3 boutiques".
                addView(ctx.text("${m.orderCount} boutique${if (m.orderCount > 1) "s" else ""} · ${m.unitCount} article${if (m.unitCount > 1) "s" else ""}",
                    12f, Fonts.medium(ctx), ctx.col(R.color.secondary_label)), lp(top = ctx.dpi(3)))
            }, lp(w = 0, h = -2, weight = 1f, start = ctx.dpi(12)))
            // An available mission shows "Disponible" in the status color instead of the status
            // title.
            addView(StatusPillView(ctx).apply {
                set(if (m.isAvailable) "Disponible" else m.status.title, color)
            })
        }
        card.addView(top)
        // The warning appears only for LOADING missions that carry a loadIssue.
        if (m.status == MissionStatus.LOADING && m.loadIssue != null) {
            card.addView(ctx.text("Probleme de chargement signale par le livreur", 12f,
                Fonts.semibold(ctx), ctx.col(R.color.warning)), lp(top = ctx.dpi(12)))
        }
        // Bas : véhicule (gauche) + préparateur, livreur ou poids total.
        card.addView(ctx.hstack().apply {
            addView(ctx.text(m.vehicle ?: "Vehicule a definir", 12f, Fonts.medium(ctx),
                ctx.col(R.color.secondary_label)).apply {
                maxLines = 1
                setCompoundDrawablesRelative(
                    ctx.getDrawable(R.drawable.ic_truck)?.mutate()?.apply {
                        setTint(ctx.col(R.color.secondary_label)); setBounds(0, 0, ctx.dpi(13), ctx.dpi(13))
                    }, null, null, null)
                compoundDrawablePadding = ctx.dpi(4)
            }, lp(w = 0, h = -2, weight = 1f))
            // The first match wins: the preparer if enabled, then the driver once the status is
            // not building, then the weight. Otherwise the right side stays empty.
            when {
                showPreparer && m.preparerName != null ->
                    addView(ctx.tag(m.preparerName, ctx.col(R.color.brand), R.drawable.ic_person_fill))
                m.driverName != null && !m.status.isBuilding ->
                    addView(ctx.tag(m.driverName, ctx.col(R.color.success), R.drawable.ic_person_fill))
                m.totalWeightKg > 0 ->
                    addView(ctx.tag("${kotlin.math.ceil(m.totalWeightKg).toInt()} kg", ctx.col(R.color.gold_deep)))
                else -> {}
            }
        }, lp(top = ctx.dpi(14)))
        card.pressable(0.98f)
        // Opens the mission detail screen for this mission's id.
        card.setOnClickListener { push(PrepMissionDetailFragment.create(m.id)) }
        return card
    }
}

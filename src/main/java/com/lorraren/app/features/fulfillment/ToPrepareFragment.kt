/*
 * Shows the missions still to prepare from the board state, under a header built from the same
 * state. setup puts a bell in the top bar that opens the notifications screen and shows the unread
 * count. It also reloads the board on each push message and calls BoardStore.listen with the
 * context. header then fills b.header with a greeting, a title, three count tiles and a section
 * heading.
 */
package com.lorraren.app.features.fulfillment

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.TextView
import com.lorraren.app.R
import com.lorraren.app.core.services.PushService
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.statTile
import com.lorraren.app.design.style
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.features.main.Tab
import com.lorraren.app.features.main.Tabs
import com.lorraren.app.features.notifications.NotificationStore
import com.lorraren.app.features.notifications.NotificationsFragment
import com.lorraren.app.nav.push

/** Missions à préparer, avec salutation et indicateurs en en-tête. */
class ToPrepareFragment : BoardListFragment() {
    override val screenTitle = "A preparer"
    override val pageName = "missions_to_prepare"
    override val emptyTitle = "Rien a preparer"
    override val emptyMessage =
        "Le systeme regroupe les commandes en missions. Une mission arrive ici, avec un bip, des qu'un livreur l'accepte."

    /**
     * The list and the header counts both come from toPrepare, so they agree.
     */
    override fun missions(s: BoardStore.State) = s.toPrepare

    override fun setup() {
        // The bell's badge is set from each value NotificationStore.unread emits.
        val bell = b.topBar.addIconAction(R.drawable.ic_bell) { push(NotificationsFragment()) }
        collectOnView(NotificationStore.unread) { bell.setBadge(it) }
        // Recharge le tableau à chaque message push.
        collectOnView(PushService.messages) { BoardStore.load() }
        BoardStore.listen(requireContext())
    }

    override fun header(s: BoardStore.State) {
        // Bonjour avec le prénom.
        b.header.addView(requireContext().text("Bonjour ${UserSession.current.firstName.ifEmpty { "preparateur" }} \uD83D\uDC4B", 15f, Fonts.medium(requireContext()), requireContext().col(R.color.secondary_label)), lp(top = requireContext().dpi(6)))
        b.header.addView(TextView(requireContext()).also { t ->
            val sp = SpannableStringBuilder("Que preparons-nous ")
            // The span start is taken before "aujourd'hui" is appended, so the brand colour covers
            // only that word.
            val start = sp.length; sp.append("aujourd'hui")
            sp.setSpan(ForegroundColorSpan(requireContext().col(R.color.brand)), start, sp.length, 0)
            sp.append(" ?"); t.text = sp
            t.style(26f, Fonts.bold(requireContext()), requireContext().col(R.color.label), tracking = -0.8f)
        }, lp(top = requireContext().dpi(2)))

        // KPI : disponibles · en cours (déjà revendiquées par moi) · prêtes (par moi)
        val mine = s.toPrepare.count { !it.isAvailable }
        b.header.addView(requireContext().hstack().apply {
            // Each tile has width 0 and weight 1f, so the three share the row equally. The second
            // and third tiles also pass 10dp as a spacing argument.
            addView(requireContext().statTile(s.toPrepare.size - mine, "Disponibles", R.drawable.ic_inbox, requireContext().col(R.color.brand), filled = true) {}, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(requireContext().statTile(mine, "En cours", R.drawable.ic_box, requireContext().col(R.color.gold_deep), filled = false) {}, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, requireContext().dpi(10)))
            // Only this tile has an action, which switches to the READY tab. Its count comes from
            // readyByMe, not from toPrepare.
            addView(requireContext().statTile(s.readyByMe.size, "Pretes", R.drawable.ic_verified, requireContext().col(R.color.success), filled = false) { Tabs.select(Tab.READY) }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, requireContext().dpi(10)))
        }, lp(top = requireContext().dpi(16)))

        // The negative bottom margin of 4dp pulls whatever follows the header slightly upward.
        b.header.addView(requireContext().vstack().also {
            it.addView(requireContext().text("Missions du jour", 20f, Fonts.bold(requireContext()), tracking = -0.5f))
            // The "N a preparer" subtitle appears only when at least one mission is listed.
            if (s.toPrepare.isNotEmpty()) {
                it.addView(requireContext().text("${s.toPrepare.size} a preparer", 13f, Fonts.regular(requireContext()), requireContext().col(R.color.secondary_label)))
            }
        }, lp(top = requireContext().dpi(22)).apply { bottomMargin = -requireContext().dpi(4) })
    }
}

package com.lorraren.app.features.fulfillment

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.TextView
import com.lorraren.app.R
import com.lorraren.app.core.services.PushService
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.databinding.FragmentListBinding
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
    private val binding get() = b as FragmentListBinding

    override fun missions(s: BoardStore.State) = s.toPrepare

    override fun setup() {
        val bell = binding.topBar.addIconAction(R.drawable.ic_bell) { push(NotificationsFragment()) }
        collectOnView(NotificationStore.unread) { bell.setBadge(it) }
        // Recharge le tableau à chaque message push.
        collectOnView(PushService.messages) { BoardStore.load() }
        // Board reloads come from two paths: this listener and every push message collected above.
        BoardStore.listen(requireContext())
    }

    override fun header(s: BoardStore.State) {
        // Bonjour avec le prénom.
        binding.header.addView(requireContext().text("Bonjour ${UserSession.current.firstName.ifEmpty { "preparateur" }} \uD83D\uDC4B", 15f, Fonts.medium(requireContext()), col(requireContext(), R.color.secondary_label)), lp(margin = dpi(requireContext(), 6)))
        binding.header.addView(TextView(requireContext()).also { t ->
            val sp = SpannableStringBuilder("Que preparons-nous ")
            // The start index is taken before appending, so the brand colour covers exactly
            // "aujourd'hui" and not the " ?" added afterwards.
            val start = sp.length; sp.append("aujourd'hui")
            sp.setSpan(ForegroundColorSpan(col(requireContext(), R.color.brand)), start, sp.length, 0)
            sp.append(" ?"); t.text = sp
            style(t, 26f, Fonts.bold(requireContext()), col(requireContext(), R.color.label), tracking = -0.8f)
        }, lp(margin = dpi(requireContext(), 2)))

        // KPI : disponibles · en cours (déjà revendiquées par moi) · prêtes (par moi)
        val mine = s.toPrepare.count { !it.isAvailable }
        binding.header.addView(hstack(requireContext()).apply {
            addView(statTile(requireContext(), s.toPrepare.size - mine, "Disponibles", R.drawable.ic_inbox, col(requireContext(), R.color.brand), accent = true) {}, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(statTile(requireContext(), mine, "En cours", R.drawable.ic_box, col(requireContext(), R.color.gold_deep), accent = false) {}, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, dpi(requireContext(), 10)))
            // Only this tile reacts to a tap. It switches to the READY tab. The other two tiles
            // have empty actions.
            addView(statTile(requireContext(), s.readyByMe.size, "Pretes", R.drawable.ic_verified, col(requireContext(), R.color.success), accent = false) { Tabs.select(Tab.READY) }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, dpi(requireContext(), 10)))
        }, lp(margin = dpi(requireContext(), 16)))

        // The count line only appears when there are missions. The negative bottom margin pulls
        // the following content 4 dp up under this block.
        binding.header.addView(requireContext().vstack().also {
            it.addView(requireContext().text("Missions du jour", 20f, Fonts.bold(requireContext()), letterSpacing = -0.5f))
            if (s.toPrepare.isNotEmpty()) {
                it.addView(requireContext().text("${s.toPrepare.size} a preparer", 13f, Fonts.regular(requireContext()), col(requireContext(), R.color.secondary_label)))
            }
        }, lp(margin = dpi(requireContext(), 22)).apply { bottomMargin = -dpi(requireContext(), 4) })
    }
}

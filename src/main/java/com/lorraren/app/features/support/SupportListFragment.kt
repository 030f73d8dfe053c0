/*
 * Shows the user's support tickets under a header card that reflects whether an admin is online,
 * with a bottom button that opens a new ticket. buildPage sets up pull-to-refresh, the adminOnline
 * collector and the "presence.admin_status" listener, and each of them leads to render. It then
 * draws once and launches a presence fetch followed by load. load fills tickets and clears
 * loading; render rebuilds all content from tickets, loading and the current presence value, using
 * ticketRow for each row. The listener handle kept in presence is released in onDestroyView.
 */
package com.lorraren.app.features.support

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.SkeletonView
import com.lorraren.app.design.StatusPillView
import com.lorraren.app.design.countBadge
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.heroSurface
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.col
import com.lorraren.app.design.oval
import com.lorraren.app.design.panel
import com.lorraren.app.design.pressable
import com.lorraren.app.design.style
import com.lorraren.app.design.withAlpha
import com.lorraren.app.nav.push
import java.util.UUID

/** Liste des demandes + présence admin + nouvelle demande. */
class SupportListFragment : PageFragment() {
    override val title = "Support"
    override val pageName = "support"

    /**
     * Holds the last successful fetch; a failed fetch in load leaves it unchanged.
     */
    private var tickets = listOf<SupportTicket>()
    /**
     * Starts true so the first render shows skeleton cards. load clears it even when the fetch
     * fails, so a first failure falls through to the empty state.
     */
    private var loading = true
    /**
     * Handle returned by RealtimeService.on, needed to remove the same listener later; null until
     * buildPage subscribes.
     */
    private var presence: UUID? = null

    @SuppressLint("SetTextI18n")
    override fun buildPage(savedInstanceState: Bundle?) {
        enableRefresh { load() }
        bottomButton("Nouvelle demande") { push(NewTicketFragment()) }.apply {
            setIconResource(R.drawable.ic_edit_square)
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            iconTint = ColorStateList.valueOf(Color.WHITE)
        }

        RealtimeService.adminOnline.collectOnView { render() }
        // The event handler only redraws; render reads the presence flag from adminOnline.value at
        // draw time.
        presence = RealtimeService.on("presence.admin_status") {
            render()
        }

        // Drawn before any network call, so the header and skeletons appear at once.
        render()
        launch {
            // Presence is fetched before tickets, so the header can update through the collector
            // above before load finishes.
            RealtimeService.adminOnline.value = SupportService.adminOnline()
            load()
        }
    }

    override fun onReappear() {
        // Reloads whenever the page comes back into view, so changes made on pages pushed on top
        // are picked up.
        super.onReappear(); launch { load() }
    }

    override fun onDestroyView() {
        // Removed before the view is torn down, so a late presence event cannot call render on a
        // destroyed view.
        presence?.let { RealtimeService.off("presence.admin_status", it) }
        super.onDestroyView()
    }

    private suspend fun load() {
        // runCatching swallows any fetch error; the list then keeps its previous contents.
        runCatching { tickets = SupportService.tickets() }
        loading = false
        // load suspends and may resume after the view is gone, so render runs only while a view
        // exists.
        if (hasView) render()
    }

    @SuppressLint("SetTextI18n")
    private fun render() = with(requireContext()) {
        val online = RealtimeService.adminOnline.value
        // Every call clears and re-adds all views, so render can be triggered repeatedly from any
        // source without duplicating rows.
        content.removeAllViews()

        // Carte équipe Lorraren + point de présence live.
        add(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = this@with.heroSurface(28)
            setPadding(dpi(18), dpi(18), dpi(18), dpi(18))

            addView(FrameLayout(this@with).apply {
                addView(ImageView(this@with).apply {
                    setImageResource(R.drawable.logo_mark)
                    background = this@with.oval(Color.WHITE)
                    setPadding(dpi(11), dpi(11), dpi(11), dpi(11))
                }, FrameLayout.LayoutParams(dpi(56), dpi(56)))
                addView(View(this@with).apply {
                    // Presence dot: success colour when online, fixed grey otherwise, with a 2.5
                    // white ring. It is pinned to the bottom-end corner of the 56dp logo.
                    background = this@with.oval(
                        if (online) col(R.color.success) else Color.parseColor("#C7C7CC"),
                        Color.WHITE, 2.5f)
                }, FrameLayout.LayoutParams(dpi(15), dpi(15)).apply { gravity = Gravity.END or Gravity.BOTTOM })
            }, LinearLayout.LayoutParams(dpi(56), dpi(56)))

            addView(LinearLayout(this@with).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@with).apply {
                    text = "Equipe Lorraren"
                    style(20f, Fonts.bold(this@with), Color.WHITE, -0.5f)
                })
                addView(TextView(this@with).apply {
                    text = if (online) "En ligne · repond en quelques minutes" else "Hors ligne · reponse sous 24 h"
                    style(13f, Fonts.regular(this@with), Color.WHITE.withAlpha(.85f))
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dpi(3) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dpi(14) })
        }, 12)

        add(TextView(this).apply { eyebrow("Mes demandes") }, 26)

        // Three exclusive states: while loading, three placeholder cards; once loaded with no
        // tickets, the empty state; otherwise one row per ticket in list order.
        if (loading) repeat(3) {
            add(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = this@with.panel(22)
                setPadding(dpi(16), dpi(16), dpi(16), dpi(16))
                addView(SkeletonView(this@with), LinearLayout.LayoutParams(dpi(180), dpi(14)))
                addView(SkeletonView(this@with),
                    LinearLayout.LayoutParams(dpi(240), dpi(11)).apply { topMargin = dpi(8) })
            }, 10)
        }
        else if (tickets.isEmpty()) add(
            EmptyStateView(this).set(R.drawable.ic_forum, "Aucune demande",
                "Une question sur une commande ? Ecrivez-nous."), 20)
        else tickets.forEach { t ->
            add(ticketRow(t).apply {
                pressable(0.98f)
                // Each row opens the chat for its own ticket id.
                setOnClickListener { push(TicketChatFragment.create(t.id)) }
            }, 10)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun ticketRow(t: SupportTicket): View = with(requireContext()) {
        // Categories are triples. The icon is the third element of the first entry whose first
        // element equals the ticket's category, and ic_chat is used when no entry matches.
        val icon = SupportService.categories.firstOrNull { it.first == t.category }?.third ?: R.drawable.ic_chat
        LinearLayout(this).apply {
            background = this@with.panel(22); setPadding(dpi(14), dpi(14), dpi(14), dpi(14))
            addView(this@with.iconBadge(icon, col(R.color.brand), 42))
            addView(LinearLayout(this@with).apply {
                orientation = LinearLayout.VERTICAL
                addView(LinearLayout(this@with).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(this@with).apply {
                        text = t.subject; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        style(15f, Fonts.semibold(this@with), col(R.color.label))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(TextView(this@with).apply {
                        // Tickets with no message yet fall back to their creation time.
                        text = Format.relative(t.lastMessageAt ?: t.createdAt)
                        style(11f, Fonts.medium(this@with), col(R.color.tertiary_label))
                    })
                })
                addView(LinearLayout(this@with).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(this@with).apply {
                        // An em dash fills the preview line when there is no last message.
                        text = t.lastMessage ?: "—"; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        style(13f, Fonts.regular(this@with), col(R.color.secondary_label))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // The unread badge replaces the status pill. With 3 unread the badge is shown;
                    // with 0 the pill shows statusLabel.first as text, coloured by the resource in
                    // statusLabel.second.
                    if (t.unreadCount > 0) addView(this@with.countBadge(t.unreadCount),
                        LinearLayout.LayoutParams(-2, dpi(18)))
                    else addView(StatusPillView(this@with).set(t.statusLabel.first, col(t.statusLabel.second)))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpi(3) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dpi(12) })
        }
    }
}

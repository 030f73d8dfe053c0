/*
 * Shows the notifications held in NotificationStore, grouped by day, with a skeleton placeholder
 * while loading and an empty state when there are none. buildPage sets up a read-all action,
 * pull-to-refresh and a scroll trigger for the next page, then observes the store's items and
 * unread count. Each change to items rebuilds the whole content through render. Tapping a row
 * marks that notification read in the store and opens a detail screen chosen from the
 * notification's ids.
 */
package com.lorraren.app.features.notifications

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.SkeletonView
import com.lorraren.app.design.col
import com.lorraren.app.design.dp
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.oval
import com.lorraren.app.design.panel
import com.lorraren.app.design.pressable
import com.lorraren.app.design.style
import com.lorraren.app.features.fulfillment.PrepMissionDetailFragment
import com.lorraren.app.features.fulfillment.PrepOrderDetailFragment
import com.lorraren.app.features.support.TicketChatFragment
import com.lorraren.app.nav.push
import java.util.Calendar
import java.util.Date

class NotificationsFragment : PageFragment() {
    override val title = "Notifications"
    override val pageName = "notifications"

    /**
     * Kept so the unread-count collector can show or hide the action after the top bar has created
     * it.
     */
    private var readAllButton: TextView? = null

    override fun buildPage(savedInstanceState: Bundle?) {
        readAllButton = b.topBar.addTextAction("Tout lire") {
            launch { NotificationStore.markAllRead() }
        }
        enableRefresh { NotificationStore.load() }

        // Load the next page when the user scrolls close to the bottom.
        b.scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { s, _, scrollY, _, _ ->
            val endOfContent = s.getChildAt(0)
            // Triggers once the bottom of the viewport is within 400 dp of the end of the content.
            // For example, with height 800, scrollY 1000 and content 2200, 1800 ≥ 2200 − 400, so
            // it loads. It runs on every scroll event inside that zone, so loadMore can be called
            // several times in a row.
            if (endOfContent != null && (s.height + scrollY) >= (endOfContent.height - requireContext().dpi(400))) {
                launch { NotificationStore.loadMore() }
            }
        })

        // Observe store state.
        collectOnView(NotificationStore.items) { render() }
        // The action is visible only while the unread count is above zero.
        collectOnView(NotificationStore.unread) { readAllButton?.visibility = if (it > 0) View.VISIBLE else View.GONE }

        // render also reads isLoading, which is not observed here, so this explicit call redraws
        // the page once loading ends, even if items did not change.
        launch {
            NotificationStore.load()
            render()
        }
    }

    private fun render() {
        // Collectors and launched work can finish after the view is destroyed, so there is nothing
        // to draw into.
        if (!hasView) return
        val c = requireContext()
        // The content is rebuilt from scratch on every call, so no row view is ever reused.
        content.removeAllViews()

        val items = NotificationStore.items.value
        val isLoading = NotificationStore.isLoading.value

        // While loading, eight placeholder cards replace everything, even when items are already
        // present.
        if (isLoading) {
            // Skeleton loading state
            repeat(8) { i ->
                val card = LinearLayout(c).apply {
                    background = c.panel(22)
                    setPadding(c.dpi(14), c.dpi(14), c.dpi(14), c.dpi(14))
                }
                card.addView(SkeletonView(c).apply { radius = c.dp(22) }, LinearLayout.LayoutParams(c.dpi(44), c.dpi(44)))
                val lines = LinearLayout(c).apply {
                    orientation = LinearLayout.VERTICAL
                }
                lines.addView(SkeletonView(c), LinearLayout.LayoutParams(c.dpi(180), c.dpi(13)))
                lines.addView(SkeletonView(c), LinearLayout.LayoutParams(-1, c.dpi(11)).apply { topMargin = c.dpi(8) })
                card.addView(lines, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = c.dpi(12) })
                // The first card gets 12 instead of 10, matching the spacing before the first
                // section header.
                add(card, if (i == 0) 12 else 10)
            }
            return
        }

        if (items.isEmpty()) {
            add(EmptyStateView(c).set(
                R.drawable.ic_bell_off,
                "Aucune notification",
                "Vous serez prevenu ici du suivi de vos commandes.",
            ), 60)
            return
        }

        sections(items).forEach { (title, list) ->
            val header = TextView(c).apply { eyebrow(title) }
            // The first header gets 12 and later headers get 22, which separates the sections.
            add(header, if (content.childCount == 0) 12 else 22)
            for (n in list) {
                val row = row(n).also { it.pressable(0.98f) }
                row.setOnClickListener { open(n) }
                add(row, 10)
            }
        }
    }

    // Groups notifications into today / yesterday / earlier, keeping only non-empty groups.
    private fun sections(items: List<AppNotification>): List<Pair<String, List<AppNotification>>> {
        // Buckets dates by the local calendar day. Offset 0 covers anything from midnight today
        // on, including future times. Offset 1 covers the 24 hours before midnight, and 2 covers
        // everything older. For example, at 09:00 a notification from 23:00 the day before maps to
        // 1.
        fun dayOffset(d: Date): Int {
            val startOfToday = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            return when {
                d.time >= startOfToday -> 0
                d.time >= startOfToday - 86_400_000L -> 1
                else -> 2
            }
        }

        // groupBy keeps the store's order within each group. The fixed list below sets the section
        // order, and mapNotNull drops any day with no items.
        val groups = items.groupBy { dayOffset(it.createdAt) }
        return listOf(0 to "Aujourd'hui", 1 to "Hier", 2 to "Plus tot").mapNotNull { (offset, label) ->
            groups[offset]?.let { label to it }
        }
    }

    private fun row(n: AppNotification): View {
        val c = requireContext()
        val (vectorRes, tintColorRes) = n.icon
        val tint = c.col(tintColorRes)
        return LinearLayout(c).apply {
            // Unread rows are marked in four places: this brand_soft background, a bold title, a
            // highlighted badge and a trailing dot.
            background = c.panel(22, c.col(if (n.isRead) R.color.card else R.color.brand_soft))
            setPadding(c.dpi(14), c.dpi(14), c.dpi(14), c.dpi(14))
            addView(c.iconBadge(vectorRes, tint, 44, !n.isRead))

            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                addView(LinearLayout(c).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(c).apply {
                        text = n.title
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        style(15f, if (n.isRead) Fonts.medium(c) else Fonts.bold(c), c.col(R.color.label))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(TextView(c).apply {
                        text = Format.relative(n.createdAt)
                        style(11f, Fonts.medium(c), c.col(R.color.tertiary_label))
                    })
                })
                addView(TextView(c).apply {
                    text = n.body
                    maxLines = 3
                    style(13f, Fonts.regular(c), c.col(R.color.secondary_label))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = c.dpi(4) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = c.dpi(12) })

            if (!n.isRead) {
                addView(View(c).apply {
                    background = c.oval(c.col(R.color.brand))
                }, LinearLayout.LayoutParams(c.dpi(8), c.dpi(8)).apply {
                    marginStart = c.dpi(8)
                    topMargin = c.dpi(6)
                })
            }
        }
    }

    private fun open(n: AppNotification) {
        // markRead is launched without waiting for it, so navigation happens right away.
        launch { NotificationStore.markRead(n) }
        when {
            // The checks run in priority order: ticket, then mission, then order. A support
            // notification with no ticketId falls through to the mission or order check. If no id
            // matches, the tap only marks the notification read.
            n.type == "support" && n.ticketId != null ->
                push(TicketChatFragment.create(n.ticketId))
            n.missionId != null -> push(PrepMissionDetailFragment.create(n.missionId!!))
            n.orderId != null -> push(PrepOrderDetailFragment.create(n.orderId))
        }
    }
}

/*
 * Shows one support ticket's conversation and lets the user reply to it. buildPage places a
 * spinner, pins a composer row (a text field and a round send button) in the bottom area, and
 * starts load. load fetches the ticket detail and redraws the whole content from it; pull to
 * refresh and the retry button call load too. A send posts the text, clears the field and reloads,
 * so the list matches the server after each reply. The last detail that loaded is kept, so a
 * failed reload still shows the earlier conversation.
 */
package com.lorraren.app.features.support

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.network.ApiError
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.StatusPillView
import com.lorraren.app.design.TextFieldView
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.oval
import com.lorraren.app.design.pressable
import com.lorraren.app.design.rounded
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack

/** Conversation of one support ticket, with a composer pinned at the bottom. */
class TicketChatFragment : PageFragment() {

    companion object {
        /**
         * The ticket id travels in the arguments under "id", which ticketId reads back.
         */
        fun create(id: String) = TicketChatFragment().apply { arguments = bundleOf("id" to id) }
    }

    /**
     * Throws when the arguments hold no "id" string, because every fetch and send needs the id.
     */
    private val ticketId: String get() = requireArguments().getString("id")!!

    override val title = "Demande"
    /**
     * Includes the ticket id, so each ticket gets its own page name.
     */
    override val pageName: String get() = "support_ticket_$ticketId"

    /**
     * Holds the last detail that loaded; it is replaced only when a fetch succeeds.
     */
    private var detail: SupportService.Detail? = null
    private lateinit var field: TextFieldView
    /**
     * True while a send is in flight, so a second tap or keyboard submit is ignored until it ends.
     */
    private var sending = false

    override fun buildPage(savedInstanceState: Bundle?) {
        val c = requireContext()
        enableRefresh { load() }
        // This spinner stays until load's removeAllViews replaces it with the conversation or the
        // empty state.
        content.addView(ProgressBar(c), lp(-1, c.dpi(200)))

        field = TextFieldView(c).configure("", "Votre message",
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        field.onSubmit { send() }
        val sendButton = ImageView(c).apply {
            setImageResource(R.drawable.ic_send)
            imageTintList = ColorStateList.valueOf(c.col(R.color.on_brand))
            background = c.oval(c.col(R.color.brand))
            setPadding(c.dpi(13), c.dpi(13), c.dpi(13), c.dpi(13))
            pressable(0.9f)
            setOnClickListener { send() }
        }
        b.bottom.addView(c.hstack().apply {
            addView(field, lp(0, -2, 1f))
            addView(sendButton, lp(c.dpi(48), c.dpi(48), start = c.dpi(10)))
        })
        b.bottom.isVisible = true
        // Adds 88dp to the content's bottom padding so the last messages can scroll clear of the
        // pinned composer.
        content.updatePadding(bottom = content.paddingBottom + c.dpi(88))

        launch { load() }
    }

    private suspend fun load() {
        // Any exception thrown by detail becomes a failed result instead of propagating out of
        // load.
        val result = runCatching { SupportService.detail(ticketId) }
        // After the suspension the view may be gone; nothing is drawn in that case.
        if (!hasView) return
        // A failure leaves detail unchanged, so a previous conversation is redrawn. The retry
        // state appears only when nothing has loaded yet.
        result.onSuccess { detail = it }
        val d = detail
        content.removeAllViews()
        if (d == null) {
            add(EmptyStateView(requireContext()).set(R.drawable.ic_wifi_off, "Demande introuvable",
                "Impossible de charger cette demande.", "Reessayer") { launch { load() } })
            return
        }
        render(d)
    }

    private fun render(d: SupportService.Detail) = with(requireContext()) {
        b.topBar.title = d.subject
        // Uses the same status mapping as the ticket list, so an unknown status shows as open.
        val (label, color) = SupportTicket.label(d.status)
        add(LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(StatusPillView(context).set(label, col(color)))
        }, 8)
        if (d.messages.isEmpty()) add(text("Aucun message", 14f, Fonts.regular(this),
            col(R.color.secondary_label)).apply { gravity = Gravity.CENTER }, 24)
        d.messages.forEach { m ->
            val column = vstack().apply { gravity = if (m.isMine) Gravity.END else Gravity.START }
            column.addView(text(m.message, 15f, Fonts.regular(this),
                col(if (m.isMine) R.color.on_brand else R.color.label)).apply {
                background = rounded(col(if (m.isMine) R.color.brand else R.color.card), 18)
                setPadding(dpi(14), dpi(10), dpi(14), dpi(10))
            }, LinearLayout.LayoutParams(-2, -2).apply {
                // A 48dp margin on the opposite side keeps each bubble from spanning the full
                // width.
                if (m.isMine) marginStart = dpi(48) else marginEnd = dpi(48)
            })
            // Own messages and senders without a name show only the relative time; others show
            // "name · time".
            val meta = if (m.isMine || m.senderName.isEmpty()) Format.relative(m.createdAt)
            else "${m.senderName} · ${Format.relative(m.createdAt)}"
            column.addView(text(meta, 11f, Fonts.medium(this), col(R.color.tertiary_label)),
                lp(-2, -2, top = dpi(4)))
            add(column, 10)
        }
        // Posted so it runs after layout has given content its new height. Scrolling to that
        // height lands at the bottom, on the newest message.
        b.scroll.post { if (hasView) b.scroll.scrollTo(0, content.height) }
    }

    /** Sends the composer's text, then reloads the conversation and clears the field. */
    private fun send() {
        val text = field.text.trim()
        // Blank text, or a send that is still running, is ignored.
        if (text.isEmpty() || sending) return
        sending = true
        launch {
            try {
                SupportService.send(ticketId, text)
                // If the view is gone, the field is left alone and nothing is reloaded; the
                // finally block still clears sending.
                if (!hasView) return@launch
                field.text = ""
                load()
            } catch (e: ApiError) {
                // On an error the typed text stays in the field, so the user can send it again.
                toastError(e)
            } finally {
                sending = false
            }
        }
    }
}

/*
 * Lets the user open a support request by choosing one category, typing a subject and a first
 * message, and sending them through SupportService.create. The category rows share a map of check
 * icons, so a tap moves the single visible check. The send button stays disabled until both fields
 * hold non-blank text, and this is re-checked after every edit. On success the screen replaces
 * itself on the enclosing stack with the new ticket's chat. On an ApiError it shows the error and
 * turns the button back on.
 */
package com.lorraren.app.features.support

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.network.ApiError
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.GroupedSection
import com.lorraren.app.design.TextFieldView
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.hideKeyboard
import com.lorraren.app.design.hstack
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.lp
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.text
import com.lorraren.app.nav.StackHostFragment

/** New support request: a category, a subject and a first message; opens the ticket's chat once sent. */
class NewTicketFragment : PageFragment() {
    override val title = "Nouvelle demande"
    override val pageName = "support_new"

    /**
     * Defaults to the key of the first listed category, so a request carries a category even if no
     * row is tapped. first() throws if the categories list is empty.
     */
    private var category = SupportService.categories.first().first
    private lateinit var subject: TextFieldView
    private lateinit var message: TextFieldView

    /**
     * Each field needs at least one non-whitespace character; text made only of spaces keeps the
     * button off.
     */
    private val ready get() = subject.text.isNotBlank() && message.text.isNotBlank()

    override fun buildPage(savedInstanceState: Bundle?) {
        val c = requireContext()
        add(TextView(c).apply { eyebrow("Categorie") }, 12)
        // One row per category; the check marks the chosen one.
        val checks = mutableMapOf<String, ImageView>()
        add(GroupedSection(c).apply {
            SupportService.categories.forEach { (key, label, icon) ->
                val check = ImageView(c).apply {
                    setImageResource(R.drawable.ic_check)
                    imageTintList = ColorStateList.valueOf(c.col(R.color.brand))
                    // Only the row of the default category starts with its check visible.
                    isVisible = key == category
                }
                checks[key] = check
                addRow(c.hstack().apply {
                    setPadding(c.dpi(16), c.dpi(10), c.dpi(16), c.dpi(10))
                    addView(c.iconBadge(icon, c.col(R.color.brand), 30))
                    // Width 0 with weight 1 gives the label all the space left between the badge
                    // and the check.
                    addView(c.text(label, 16f, Fonts.medium(c)), lp(0, -2, 1f, start = c.dpi(12)))
                    addView(check, lp(c.dpi(18), c.dpi(18)))
                }) {
                    category = key
                    // Shows the tapped key's check and hides all the others, so exactly one check
                    // is visible.
                    checks.forEach { (k, v) -> v.isVisible = k == key }
                }
            }
        }.root, 8)

        subject = TextFieldView(c).configure("Sujet", "Ex. Article manquant")
        message = TextFieldView(c).configure("Message", "Decrivez votre demande",
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        add(subject, 22)
        add(message, 14)

        val send = bottomButton("Envoyer") { send(it) }
        // Starts disabled because both fields start empty. The two listeners below enable it once
        // ready turns true.
        send.isEnabled = false
        subject.edit.doAfterTextChanged { send.isEnabled = ready }
        message.edit.doAfterTextChanged { send.isEnabled = ready }
    }

    private fun send(button: MaterialButton) {
        // Readiness is checked again at send time, so blank input is never sent to the server.
        if (!ready) return
        hideKeyboard(b.root)
        button.setLoading(true)
        launch {
            try {
                // The trimmed subject and message are sent; the returned id is the new ticket's,
                // used to open its chat.
                val id = SupportService.create(subject.text.trim(), message.text.trim(), category)
                toastSuccess("Demande envoyee")
                // The chat takes this screen's place, so back returns to the list.
                val host = parentFragment as? StackHostFragment
                // If the parent is not a StackHostFragment, both calls are skipped and this screen
                // stays up after the success toast.
                host?.pop()
                host?.push(TicketChatFragment.create(id))
            } catch (e: ApiError) {
                toastError(e)
                // Only ApiError is caught here. The button's loading state is reset only while the
                // view still exists, since the user may have left during the request.
                if (hasView) button.setLoading(false)
            }
        }
    }
}

/*
 * Builds a password-reset request page. An e-mail field turns the send button on only while it
 * holds non-blank text. Sending hides the keyboard, puts the button into its loading state and
 * calls AuthRepository.forgotPassword in a coroutine. On success the page content is replaced by a
 * confirmation text and a bottom button that pops the enclosing StackHostFragment. On failure an
 * error toast is shown and the button is restored.
 */
package com.lorraren.app.features.auth

import android.os.Bundle
import android.text.InputType
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.TextFieldView
import com.lorraren.app.design.col
import com.lorraren.app.design.hideKeyboard
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.text
import com.lorraren.app.nav.StackHostFragment

/** Asks for a reset link by e-mail, confirms, then goes back to login. */
class ForgotPasswordFragment : PageFragment() {
    override val title = "Mot de passe oublie"
    override val pageName = "forgot_password"

    private lateinit var email: TextFieldView

    override fun buildPage(savedInstanceState: Bundle?) {
        val c = requireContext()
        add(c.text("Reinitialiser le mot de passe", 26f, Fonts.bold(c), tracking = -0.8f), 16)
        add(c.text("Saisissez l'adresse e-mail de votre compte pour recevoir un lien de reinitialisation.", 15f,
            Fonts.regular(c), c.col(R.color.secondary_label)), 8)
        email = TextFieldView(c).configure("Adresse e-mail", "vous@exemple.com",
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        add(email, 24)
        val button = bottomButton("Envoyer") { send(it) }
        // The field is empty when the page is built, so the button starts off. The listener below
        // re-checks on every edit, so input such as "   " keeps it off.
        button.isEnabled = false
        email.edit.doAfterTextChanged { button.isEnabled = email.text.isNotBlank() }
    }

    private fun send(button: MaterialButton) {
        // The address is trimmed once, before the request, so the confirmation shows the same
        // address that was sent.
        val address = email.text.trim()
        hideKeyboard(b.root)
        button.setLoading(true)
        launch {
            try {
                AuthRepository.forgotPassword(address)
                // The request can return after the page's view is gone, and then nothing is
                // rebuilt.
                if (!hasView) return@launch
                val c = requireContext()
                content.removeAllViews()
                add(c.text("Un lien de reinitialisation a ete envoye a $address", 17f, Fonts.medium(c)), 16)
                // pop() is called only when the parent is a StackHostFragment; with any other
                // parent the tap does nothing.
                bottomButton("Retour a la connexion") { (parentFragment as? StackHostFragment)?.pop() }
            } catch (e: Exception) {
                toastError(e)
                // setLoading(false) puts back the label saved when loading began, so "..." turns
                // back into "Envoyer" for a retry.
                if (hasView) button.setLoading(false)
            }
        }
    }
}

/*
 * Signs a user in with an e-mail or phone identifier plus a password. The mode selector flips
 * phoneMode, which decides the shown input and how username and canSubmit are built. Every input
 * change calls refresh to keep the submit button in step. submit runs AuthRepository.login in a
 * coroutine and goes to AppRouter.signedIn on success. Matching 403 answers go on to OtpFragment,
 * carrying the typed credentials.
 */
package com.lorraren.app.features.auth

import android.os.Bundle
import androidx.core.widget.doAfterTextChanged
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.core.network.ApiError
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.databinding.FragmentLoginBinding
import com.lorraren.app.design.Toasts
import com.lorraren.app.design.hideKeyboard
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.visible
import com.lorraren.app.nav.AppRouter
import com.lorraren.app.nav.push

/**
 * Connexion par e-mail ou par telephone. Un 403 dont error.message vaut
 * "otp_required", "email_not_verified" ou "phone_not_verified" enchaine
 * sur la verification du code.
 */
class LoginFragment : BaseFragment<FragmentLoginBinding>(FragmentLoginBinding::inflate) {
    override val pageName = "login"
    private var phoneMode = false

    /**
     * In phone mode the digits are prefixed with "+237", so digits 612345678 give "+237612345678".
     * In e-mail mode the e-mail text is trimmed.
     */
    private val username: String
        get() = if (phoneMode) "+237${b.phone.digits}" else b.email.text.trim()

    /**
     * Only the current mode's field is checked, so text left in the hidden field never enables
     * submit.
     */
    private val canSubmit: Boolean
        get() = (if (phoneMode) b.phone.text else b.email.text).isNotEmpty() &&
            b.password.text.isNotEmpty()

    override fun onBind(savedInstanceState: Bundle?) {
        b.content.padTopInset()
        b.scroll.padBottomInset()

        b.mode.setOptions(listOf("Email", "Telephone"), if (phoneMode) 1 else 0)
        b.mode.onSelect = { i ->
            phoneMode = i == 1
            b.email.visible(!phoneMode)
            b.phone.visible(phoneMode)
            refresh()
        }
        b.email.edit.doAfterTextChanged { refresh() }
        b.phone.onChange { refresh() }
        b.password.edit.doAfterTextChanged { refresh() }
        b.password.onSubmit { submit() }
        b.forgot.setOnClickListener { push(ForgotPasswordFragment()) }
        b.submit.setOnClickListener { submit() }
        refresh()
    }

    private fun refresh() {
        b.submit.isEnabled = canSubmit
    }

    /**
     * canSubmit is checked again because the password submit action reaches here without going
     * through the button's enabled state.
     */
    private fun submit() {
        if (!canSubmit) return
        hideKeyboard(b.root)
        b.submit.setLoading(true)
        launch {
            try {
                AuthRepository.login(username, b.password.text)
                Toasts.success(activity, "Bienvenue ${UserSession.current.firstName} !")
                AppRouter.signedIn()
            } catch (e: ApiError) {
                val error = e.body["error"]
                val code = error["message"].stringValue
                if (e.status == 403 && code in setOf("otp_required","email_not_verified","phone_not_verified")) {
                    // Only "email_not_verified" picks the e-mail route. "otp_required" and
                    // "phone_not_verified" both go the phone route.
                    val type = if (code == "email_not_verified") "email" else "phone"
                    // For e-mail, the server's address is used and username is the fallback when
                    // it is missing or empty. For phone, the server's phone value is taken as is.
                    val identifier = if (type=="email")
                        (error["email"].nonEmpty ?: username) else error["phone"].stringValue
                    Toasts.show(activity, if (type=="email") "Veuillez verifier votre adresse e-mail." else "Votre compte n'est pas encore active. Validez votre code.")
                    push(OtpFragment.create(identifier, type,
                        username, b.password.text, false))
                } else toastError(e)
            } catch (e: Exception) {
                // Any failure other than ApiError gets one generic message.
                Toasts.error(activity, "Erreur de connexion")
            } finally {
                // This runs after every branch so loading is always cleared, but only while
                // hasView holds.
                if (hasView) b.submit.setLoading(false)
            }
        }
    }
}

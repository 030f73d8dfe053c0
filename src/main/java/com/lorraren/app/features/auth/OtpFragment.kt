/*
 * Asks for a six-digit code and verifies it. The Verifier button is enabled only at exactly six
 * characters, the field's submit action reuses that button, and a link resends the code.
 * Verification calls verifyOtp and then logs in with the username and password carried in the
 * arguments. It then greets the user by the first name in UserSession and hands over to
 * AppRouter.signedIn. Arguments are set through create, and identifier and type read them on each
 * access, throwing when they are missing.
 */
package com.lorraren.app.features.auth

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.TextFieldView
import com.lorraren.app.design.Toasts
import com.lorraren.app.design.col
import com.lorraren.app.design.hideKeyboard
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.text
import com.lorraren.app.nav.AppRouter

/**
 * Code check after a 403 at login: the 6-digit code sent to [identifier] ("phone" or "email"
 * [type]) is verified, then the carried credentials sign in again.
 */
class OtpFragment : PageFragment() {
    override val title = "Verification"
    override val pageName = "otp"

    companion object {
        /** [sendOnOpen]: request a code when the screen opens (false when the server already sent one). */
        fun create(identifier: String, type: String, username: String, password: String, sendOnOpen: Boolean) =
            OtpFragment().apply {
                arguments = bundleOf("identifier" to identifier, "type" to type, "username" to username,
                    "password" to password, "sendOnOpen" to sendOnOpen)
            }
    }

    private val identifier get() = requireArguments().getString("identifier")!!
    private val type get() = requireArguments().getString("type")!!

    private lateinit var code: TextFieldView

    override fun buildPage(savedInstanceState: Bundle?) {
        val c = requireContext()
        add(c.text("Entrez le code", 28f, Fonts.bold(c), tracking = -0.8f), 16)
        add(c.text("Un code a 6 chiffres a ete envoye a $identifier.", 15f, Fonts.regular(c),
            c.col(R.color.secondary_label)), 8)
        code = TextFieldView(c).configure("Code de verification", "000000", inputType = InputType.TYPE_CLASS_NUMBER)
        // LengthFilter caps input at 6 characters. With the listener below, the button turns on at
        // the sixth digit and off again on any deletion.
        code.edit.filters = arrayOf(InputFilter.LengthFilter(6))
        add(code, 24)
        add(c.text("Renvoyer le code", 15f, Fonts.semibold(c), c.col(R.color.brand)).apply {
            setOnClickListener { resend() }
        }, 16)
        val button = bottomButton("Verifier") { verify(it) }
        button.isEnabled = false
        code.edit.doAfterTextChanged { button.isEnabled = code.text.length == 6 }
        // Checking isEnabled makes a keyboard submit with fewer than 6 digits do nothing.
        code.onSubmit { if (button.isEnabled) verify(button) }
        // This runs only on first creation; after recreation savedInstanceState is non-null, so no
        // second code is requested.
        if (savedInstanceState == null && requireArguments().getBoolean("sendOnOpen")) resend()
    }

    private fun verify(button: MaterialButton) {
        hideKeyboard(b.root)
        button.setLoading(true)
        launch {
            try {
                // The code is sent as typed; the filter and the enable rule keep it at six
                // characters.
                AuthRepository.verifyOtp(identifier, code.text, type)
                val args = requireArguments()
                // Login runs only after verifyOtp returns, and a failure in either call lands in
                // the catch below.
                AuthRepository.login(args.getString("username")!!, args.getString("password")!!)
                Toasts.success(activity, "Bienvenue ${UserSession.current.firstName} !")
                AppRouter.signedIn()
            } catch (e: Exception) {
                // A 422 arrives as ApiError "Code invalide".
                toastError(e)
                // The button label is restored and the button re-enabled only while the view still
                // exists.
                if (hasView) button.setLoading(false)
            }
        }
    }

    private fun resend() {
        launch {
            // If sendOtp throws, the success toast is skipped and an error toast is shown instead.
            try { AuthRepository.sendOtp(identifier); toastSuccess("Code renvoye") }
            catch (e: Exception) { toastError(e) }
        }
    }
}

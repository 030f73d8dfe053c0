/*
 * Prefills four text fields and an avatar from UserSession.current and allows saving only while
 * the first name is non-blank. Saving sends the trimmed values through
 * AuthRepository.updateProfile. On success it shows a toast and leaves the page through the
 * activity's back dispatcher. On an ApiError it shows an error toast and restores the button.
 */
package com.lorraren.app.features.profile

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.network.ApiError
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.design.TextFieldView
import com.lorraren.app.design.dpi
import com.lorraren.app.design.hideKeyboard
import com.lorraren.app.design.setLoading
import com.lorraren.app.features.auth.AuthRepository

/** Edits the first and last name, phone and address of the signed-in user. */
class EditProfileFragment : PageFragment() {
    override val title = "Modifier le profil"
    override val pageName = "edit_profile"

    private lateinit var firstName: TextFieldView
    private lateinit var lastName: TextFieldView
    private lateinit var phone: TextFieldView
    private lateinit var address: TextFieldView

    override fun buildPage(savedInstanceState: Bundle?) {
        val c = requireContext()
        val s = UserSession.current
        val words = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // This local helper gives each field its label, an input type that defaults to word
        // capitalisation, and the current session value.
        fun field(label: String, value: String, type: Int = words) =
            TextFieldView(c).configure(label, inputType = type).also { it.text = value }

        add(FrameLayout(c).apply {
            // The avatar is 88 dp wide, and set() scales the initials to 88 × 0.38 ≈ 33 sp.
            addView(AvatarView(c).apply { set(s.profilePhotoUrl, s.initials, 88) },
                FrameLayout.LayoutParams(c.dpi(88), c.dpi(88), Gravity.CENTER_HORIZONTAL))
        }, 12)
        firstName = field("Prenom", s.firstName).also { add(it, 24) }
        lastName = field("Nom", s.lastName).also { add(it, 14) }
        phone = field("Telephone", s.phone, InputType.TYPE_CLASS_PHONE).also { add(it, 14) }
        address = field("Adresse", s.address).also { add(it, 14) }

        val save = bottomButton("Enregistrer") { save(it) }
        // The initial state follows the stored first name, because the listener below reacts only
        // to later edits.
        save.isEnabled = firstName.text.isNotBlank()
        firstName.edit.doAfterTextChanged { save.isEnabled = firstName.text.isNotBlank() }
    }

    private fun save(button: MaterialButton) {
        // This check repeats the enable rule, so a call made while the name is blank sends
        // nothing.
        if (firstName.text.isBlank()) return
        hideKeyboard(b.root)
        button.setLoading(true)
        launch {
            try {
                // All four values are trimmed, so "  Jean " is sent as "Jean".
                AuthRepository.updateProfile(firstName.text.trim(), lastName.text.trim(), phone.text.trim(),
                    address.text.trim())
                toastSuccess("Profil mis a jour")
                // Leaving goes through the back dispatcher, the same path as a system back press.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            } catch (e: ApiError) {
                toastError(e)
                if (hasView) button.setLoading(false)
            }
        }
    }
}

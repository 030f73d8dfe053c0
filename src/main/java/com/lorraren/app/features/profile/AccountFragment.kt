/*
 * Builds the account tab's root page as a vertical stack: a profile card, shortcut rows, a
 * sign-out row and a version footer. buildPage runs once. It adjusts the padding and subscribes
 * render to both the session flow and the unread-notification flow. Each render clears the content
 * and rebuilds every view from the current values. Sub-pages open through push, the history row
 * switches tabs, and sign-out runs through AppRouter after a confirmation dialog.
 */
package com.lorraren.app.features.profile

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.GroupedSection
import com.lorraren.app.design.StatusPillView
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.style
import com.lorraren.app.features.kyc.KycFragment
import com.lorraren.app.features.main.Tab
import com.lorraren.app.features.main.Tabs
import com.lorraren.app.features.notifications.NotificationStore
import com.lorraren.app.features.notifications.NotificationsFragment
import com.lorraren.app.features.support.SupportListFragment
import com.lorraren.app.nav.AppRouter
import com.lorraren.app.nav.push

/**
 * Compte (racine de l'onglet). La page est redessinee quand la session ou le
 * nombre de notifications non lues change.
 */
class AccountFragment : PageFragment() {
    override val canvas = false
    override val title = "Compte"
    override val isRoot = true
    override val pageName = "profile"

    override fun buildPage(savedInstanceState: Bundle?) {
        // Takes 4dp off each horizontal side. This runs only in buildPage, not in render, so the
        // padding does not shrink again on every redraw.
        content.setPadding(
            content.paddingLeft - requireContext().dpi(4), content.paddingTop,
            content.paddingRight - requireContext().dpi(4), content.paddingBottom,
        )
        // Both subscriptions call the same full rebuild, so the page always reflects the latest
        // session and unread count together.
        collectOnView(UserSession.flow) { render() }
        collectOnView(NotificationStore.unread) { render() }
    }

    private fun render() = with(requireContext()) {
        // Read once per render; every row below uses this single snapshot.
        val s = UserSession.current
        // render only appends views, so without this clear each emission would stack a duplicate
        // copy of the page.
        content.removeAllViews()
        fun go(frag: Fragment) = push(frag)

            val title = TextView(this@with).apply {
                text = "Compte"
                style(34f, Fonts.bold(this@with), col(R.color.label), -0.8f)
                setPadding(dpi(4), 0, 0, 0)
            }
            add(title)
            b.topBar.followLargeTitle(b.scroll, title)

            // Profil : toute la carte ouvre l'edition.
            add(GroupedSection(this@with).apply { addRow(LinearLayout(this@with).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Inner padding of 16dp on the sides and 14dp top and bottom, shared by the
                // sign-out row below.
                val p = dpi(16); setPadding(p, dpi(14), p, dpi(14))
                addView(AvatarView(this@with).apply {
                    set(s.profilePhotoUrl, s.initials, 64)
                }, LinearLayout.LayoutParams(dpi(64), dpi(64)))
                // Width 0 with weight 1 lets the text column take all the space left between the
                // 64dp avatar and the 18dp chevron.
                addView(LinearLayout(this@with).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(this@with).apply {
                        // An empty name shows a placeholder. The line below falls back from email
                        // to phone, which may itself be empty.
                        text = s.fullName.ifEmpty { "Mon profil" }
                        style(20f, Fonts.semibold(this@with), col(R.color.label), -0.3f)
                    })
                    addView(TextView(this@with).apply {
                        text = s.email.ifEmpty { s.phone }
                        style(13f, Fonts.regular(this@with), col(R.color.secondary_label))
                    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dpi(3) })
                    // The verified pill is added only for approved accounts, so the card is
                    // shorter otherwise.
                    if (s.isKycApproved) addView(StatusPillView(this@with).apply {
                        set("Compte verifie", col(R.color.success), R.drawable.ic_verified)
                    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dpi(6) })
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dpi(14) })
                addView(ImageView(this@with).apply {
                    setImageResource(R.drawable.ic_chevron_right)
                    imageTintList = ColorStateList.valueOf(col(R.color.tertiary_label))
                }, LinearLayout.LayoutParams(dpi(18), dpi(18)))
            }) { go(EditProfileFragment()) } }.root, 20)

            // Maps the raw status to a label. For example, "reviewing" gives "En cours", and any
            // unlisted value gives "A faire".
            val kycState = when (s.kycStatus) {
                "approved" -> "Verifie"; "submitted", "reviewing" -> "En cours"
                "rejected" -> "Refuse"; else -> "A faire"
            }
            add(GroupedSection(this@with).apply {
                item(R.drawable.ic_badge, col(R.color.brand), "Verification d'identite", kycState) { go(KycFragment()) }
                // The badge reads the unread count at render time. Because a change in that count
                // triggers a new render, the badge stays current.
                item(R.drawable.ic_bell, col(R.color.brand), "Notifications",
                    badge = NotificationStore.unread.value) { go(NotificationsFragment()) }
                // Unlike the other rows, this one switches to the READY tab instead of pushing a
                // page onto this tab's stack.
                item(R.drawable.ic_box, col(R.color.brand), AppConfig.HISTORY_TITLE) { Tabs.select(Tab.READY) }
            }.root, 34)
            add(GroupedSection(this@with).apply {
                item(R.drawable.ic_forum, col(R.color.brand), "Support client") { go(SupportListFragment()) }
                item(R.drawable.ic_help, col(R.color.brand), "Aide & FAQ") { go(HelpFragment()) }
                item(R.drawable.ic_settings, col(R.color.brand), "Reglages") { go(SettingsFragment()) }
                item(R.drawable.ic_article, col(R.color.brand), "Conditions d'utilisation") { go(TermsFragment()) }
            }.root, 34)
            add(GroupedSection(this@with).apply { addRow(TextView(this@with).apply {
                text = "Se deconnecter"
                style(17f, Fonts.medium(this@with), col(R.color.danger), -0.2f)
                // mutate keeps the tint from spreading to other uses of the same drawable
                // resource. The !! throws if the resource cannot be loaded.
                val ic = getDrawable(R.drawable.ic_logout)!!.mutate()
                ic.setTint(col(R.color.danger))
                // Explicit bounds are required because setCompoundDrawablesRelative draws the
                // drawable at its existing bounds.
                ic.setBounds(0, 0, dpi(20), dpi(20))
                setCompoundDrawablesRelative(ic, null, null, null)
                compoundDrawablePadding = dpi(12)
                val p = dpi(16); setPadding(p, dpi(14), p, dpi(14))
            }) {
                // Sign-out happens only through the positive button, inside a launched coroutine.
                // The negative button has no listener and just closes the dialog.
                MaterialAlertDialogBuilder(this@with).setTitle("Se deconnecter ?")
                    .setPositiveButton("Se deconnecter") { _, _ -> launch { AppRouter.signOut() } }
                    .setNegativeButton("Annuler", null).show()
            } }.root, 34)
            add(LinearLayout(this@with).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(ImageView(this@with).apply { setImageResource(R.drawable.logo_mark); alpha = 0.7f },
                    LinearLayout.LayoutParams(dpi(26), dpi(26)))
                addView(TextView(this@with).apply {
                    // The footer shows the app version taken from AppConfig.
                    text = "Lorraren ${AppConfig.appVersion}"
                    style(11f, Fonts.medium(this@with), col(R.color.secondary_label))
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dpi(6) })
            }, 20)
    }
}

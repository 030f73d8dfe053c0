/*
 * Draws the settings page on every resume instead of once: buildPage adds nothing, and onResume
 * rebuilds the content from scratch. Each rebuild reads whether the app may post notifications and
 * shows that state in a tappable row that opens the system's per-app notification screen. A second
 * section shows the app version from AppConfig. Because the permission is re-read on each resume,
 * coming back from the system screen shows the new state.
 */
package com.lorraren.app.features.profile

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.design.GroupedSection
import com.lorraren.app.design.col
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.propertyRow

/** The notification permission state, a way to the system setting, and the app version. */
class SettingsFragment : PageFragment() {
    override val title = "Reglages"
    override val pageName = "settings"

    /**
     * Nothing is built here; render fills the page from onResume.
     */
    override fun buildPage(savedInstanceState: Bundle?) = Unit

    /** Drawn on each resume, so the state is fresh after a trip to the system settings. */
    override fun onResume() {
        super.onResume()
        // render touches content and requireContext, so it runs only while hasView is true.
        if (hasView) render()
    }

    private fun render() = with(requireContext()) {
        // Clearing first keeps each resume from stacking another copy of both sections under the
        // previous one.
        content.removeAllViews()
        val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        add(TextView(this).apply { eyebrow("Notifications") }, 12)
        add(GroupedSection(this).apply {
            item(R.drawable.ic_bell, col(R.color.brand), "Notifications", if (enabled) "Activees" else "Desactivees") {
                // EXTRA_APP_PACKAGE names this app, so the system opens this app's own
                // notification settings screen.
                startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            }
        }.root, 8)
        add(TextView(this).apply { eyebrow("Application") }, 26)
        add(GroupedSection(this).apply {
            addRow(propertyRow(R.drawable.ic_info, "Version", AppConfig.appVersion, divider = false))
        }.root, 8)
    }
}

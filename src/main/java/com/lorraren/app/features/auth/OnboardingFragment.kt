/*
 * Shows three first-run pages one at a time, rebuilding the whole content column for the current
 * index. The index starts from the saved "page" entry, is written back in onSaveInstanceState and
 * moves forward only through the bottom button. Both the top-bar "Passer" action and the last
 * page's button call AppRouter.finishOnboarding.
 */
package com.lorraren.app.features.auth

import android.os.Bundle
import android.view.Gravity
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.StepProgressView
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.lp
import com.lorraren.app.design.text
import com.lorraren.app.nav.AppRouter

/** First-run pages; "Passer" or "Commencer" on the last page ends onboarding. */
class OnboardingFragment : PageFragment() {
    override val pageName = "onboarding"
    override val isRoot = true
    override val canvas = false

    private class Page(val icon: Int, val title: String, val text: String)

    /**
     * The list order is the page order, and the step indicator shows index + 1 of pages.size.
     */
    private val pages = listOf(
        Page(R.drawable.ic_inbox, "Recevez les missions",
            "Les commandes sont regroupees en missions. Une mission arrive des qu'un livreur l'accepte."),
        Page(R.drawable.ic_box, "Preparez le chargement",
            "Retrouvez les articles a charger et les points de livraison, puis signalez la fin du chargement."),
        Page(R.drawable.ic_verified, "Suivez l'entrepot",
            "Consultez vos missions pretes et l'etat de l'entrepot en un coup d'oeil."),
    )
    private var index = 0

    override fun buildPage(savedInstanceState: Bundle?) {
        // This restores the page after the fragment is recreated; with no saved state it starts at
        // 0.
        index = savedInstanceState?.getInt("page") ?: 0
        b.topBar.addTextAction("Passer") { AppRouter.finishOnboarding() }
        show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("page", index)
    }

    private fun show() {
        val c = requireContext()
        val page = pages[index]
        val last = index == pages.lastIndex
        // show() runs once per page, so the previous page's views are cleared before the new ones
        // are added.
        content.removeAllViews()
        content.gravity = Gravity.CENTER_HORIZONTAL
        content.addView(c.iconBadge(page.icon, c.col(R.color.brand), 128), lp(c.dpi(128), c.dpi(128), top = c.dpi(72)))
        content.addView(c.text(page.title, 28f, Fonts.bold(c), tracking = -0.8f).apply { gravity = Gravity.CENTER },
            lp(top = c.dpi(36)))
        content.addView(c.text(page.text, 16f, Fonts.regular(c), c.col(R.color.secondary_label))
            .apply { gravity = Gravity.CENTER }, lp(top = c.dpi(12)))
        // With three pages, index 1 draws step 2 of 3.
        content.addView(StepProgressView(c).also { it.set(pages.size, index + 1, c.col(R.color.brand)) },
            lp(c.dpi(120), -2, top = c.dpi(32)))
        // last is true when index equals pages.lastIndex (2), so index++ never runs past the list
        // and the last tap finishes onboarding instead.
        bottomButton(if (last) "Commencer" else "Suivant") {
            if (last) AppRouter.finishOnboarding() else { index++; show() }
        }
    }
}

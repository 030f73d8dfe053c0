/*
 * Shows a fixed French FAQ as a column of cards, one per question-and-answer pair, in list order.
 * buildPage walks the pair list and builds each card with textCard, which TermsFragment also uses.
 * It then adds each card to the page, passing a larger spacing value for the first card than for
 * the rest.
 */
package com.lorraren.app.features.profile

import android.content.Context
import android.os.Bundle
import android.view.View
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.lp
import com.lorraren.app.design.panel
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack

/** Frequent questions of preparers, one card each. */
class HelpFragment : PageFragment() {
    override val title = "Aide & FAQ"
    override val pageName = "help"

    /**
     * Each pair is question to answer. The list order is the display order.
     */
    private val faq = listOf(
        "Comment prendre une mission ?" to
            "Ouvrez une mission de l'onglet A preparer puis touchez \"Commencer le chargement\".",
        "Quand marquer le chargement termine ?" to
            "Quand tous les articles de la liste sont dans le vehicule. Le livreur verifie ensuite le chargement.",
        "Le livreur signale un probleme ?" to
            "Son message apparait en haut de la mission. Corrigez le chargement puis terminez a nouveau.",
        "Je ne recois pas les notifications" to
            "Verifiez dans Reglages que les notifications de l'application sont activees.",
        "Une autre question ?" to
            "Ecrivez a l'equipe depuis Compte > Support client.",
    )

    override fun buildPage(savedInstanceState: Bundle?) {
        // The spacing argument is 12 for index 0 and 10 for every later card, so the five entries
        // get one 12 and four 10s.
        faq.forEachIndexed { i, (q, a) -> add(requireContext().textCard(q, a), if (i == 0) 12 else 10) }
    }
}

/** Card with a bold [title] over a plain [body]. */
internal fun Context.textCard(title: String, body: String): View = vstack(16, panel(22)).apply {
    addView(text(title, 16f, Fonts.semibold(context)))
    // The body is 14sp regular text in the secondary label colour. The 6dp top margin from lp
    // separates it from the title.
    addView(text(body, 14f, Fonts.regular(context), col(R.color.secondary_label)), lp(top = context.dpi(6)))
}

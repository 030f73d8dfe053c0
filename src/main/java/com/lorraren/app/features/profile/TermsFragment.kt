/*
 * Shows the terms of use as one card per section, each with a heading over its text. The cards are
 * built once in buildPage with the same textCard helper and the same spacing rule as the FAQ page.
 * All the text is held here as heading-to-body pairs.
 */
package com.lorraren.app.features.profile

import android.os.Bundle
import com.lorraren.app.base.PageFragment

/** Terms of use, as plain sections. */
class TermsFragment : PageFragment() {
    override val title = "Conditions d'utilisation"
    override val pageName = "terms"

    /**
     * Each pair is a heading to its body text, and list order is display order. The section
     * numbers are part of the heading strings, so moving a section means editing its number by
     * hand.
     */
    private val sections = listOf(
        "1. Objet" to
            "L'application Lorraren Prepa permet aux preparateurs de l'entrepot de suivre et de charger les " +
            "missions de livraison qui leur sont confiees.",
        "2. Compte" to
            "Le compte est personnel. Vous etes responsable de la confidentialite de vos identifiants et des " +
            "actions faites avec votre compte.",
        "3. Utilisation" to
            "Vous vous engagez a indiquer l'etat reel des chargements et a ne pas detourner l'application de " +
            "son usage professionnel.",
        "4. Donnees personnelles" to
            "Vos nom, coordonnees et piece d'identite sont utilises pour la gestion de votre compte et la " +
            "verification de votre identite. L'activite dans l'application est enregistree pour ameliorer le " +
            "service.",
        "5. Modifications" to
            "Ces conditions peuvent evoluer. La version en vigueur est celle affichee dans l'application.",
    )

    override fun buildPage(savedInstanceState: Bundle?) {
        // This uses the same spacing as the FAQ: 12 for the first card and 10 for each later one.
        sections.forEachIndexed { i, (t, body) -> add(requireContext().textCard(t, body), if (i == 0) 12 else 10) }
    }
}

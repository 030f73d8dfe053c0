/*
 * Loads the KYC status when the page opens and on pull-to-refresh, copies it into UserSession and
 * renders a status card. The card's pill, colour, icon, heading and message depend on that status.
 * When there is no status, or it was rejected, the bottom button opens the system content picker
 * for an image. The chosen URI is read on the IO dispatcher, uploaded, and the returned URL is
 * submitted as an id_card document. After a successful submit, the session and the screen switch
 * to "submitted" without reloading. A failed load replaces the content with a retry state.
 */
package com.lorraren.app.features.kyc

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiEndpoints
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.StatusPillView
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.hstack
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.lp
import com.lorraren.app.design.panel
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Identity check: shows the KYC state from the server and, when there is none or it was refused,
 * sends a photo of an identity document picked by the user.
 */
class KycFragment : PageFragment() {
    override val title = "Verification d'identite"
    override val pageName = "kyc"

    /**
     * This is set when the bottom button is tapped, so send() can toggle its loading state; until
     * then it stays null and the setLoading calls are skipped.
     */
    private var button: MaterialButton? = null
    /**
     * The picker is registered when the fragment is constructed, as the activity-result API
     * requires registration before the fragment starts. A cancelled pick returns null and is
     * ignored.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) send(uri)
    }

    override fun buildPage(savedInstanceState: Bundle?) {
        enableRefresh { load() }
        // This spinner is a placeholder until load() clears the content, in either render or the
        // failure branch.
        content.addView(ProgressBar(requireContext()), lp(-1, requireContext().dpi(200)))
        launch { load() }
    }

    private suspend fun load() {
        // runCatching keeps a network error from escaping here; the failure branch below shows the
        // retry state instead.
        val result = runCatching { ApiClient.get(ApiEndpoints.KYC_STATUS)["data"]["status"].nonEmpty }
        if (!hasView) return
        result.onSuccess { status ->
            // Keeps the account page's KYC row in step with the server.
            UserSession.mutate { it.copy(kycStatus = status ?: "") }
            render(status)
        }.onFailure {
            content.removeAllViews()
            // The bottom area, which an earlier render may have filled, is hidden while the error
            // view is shown.
            b.bottom.visibility = View.GONE
            add(EmptyStateView(requireContext()).set(R.drawable.ic_wifi_off, "Statut indisponible",
                "Impossible de charger votre verification.", "Reessayer") { launch { load() } })
        }
    }

    /** [status]: null (nothing sent), submitted, reviewing, approved or rejected. */
    private fun render(status: String?) = with(requireContext()) {
        content.removeAllViews()
        // Example: "reviewing" gives the pill "En cours" in the warning colour with the clock
        // icon. Any value not listed falls to the "A faire" branch, as null does.
        val (pill, color, icon) = when (status) {
            "approved" -> Triple("Verifie", R.color.success, R.drawable.ic_verified)
            "submitted", "reviewing" -> Triple("En cours", R.color.warning, R.drawable.ic_clock)
            "rejected" -> Triple("Refuse", R.color.danger, R.drawable.ic_cancel)
            else -> Triple("A faire", R.color.brand, R.drawable.ic_badge)
        }
        val (heading, message) = when (status) {
            "approved" -> "Identite verifiee" to "Votre compte est verifie. Aucune action n'est requise."
            "submitted", "reviewing" -> "Verification en cours" to
                "Votre piece d'identite est en cours d'examen. Vous serez notifie du resultat."
            "rejected" -> "Piece refusee" to
                "Votre piece n'a pas pu etre validee. Envoyez une nouvelle photo nette et lisible."
            else -> "Verifiez votre identite" to
                "Envoyez une photo de votre carte d'identite ou de votre passeport pour verifier votre compte."
        }
        val card = vstack(18, panel(24))
        card.addView(hstack().apply {
            addView(iconBadge(icon, col(color), 48))
            addView(TextView(context).apply { eyebrow("Statut") }, lp(0, -2, 1f, start = dpi(12)))
            addView(StatusPillView(context).set(pill, col(color)))
        })
        card.addView(text(heading, 22f, Fonts.bold(this), tracking = -0.5f), lp(top = dpi(14)))
        card.addView(text(message, 15f, Fonts.regular(this), col(R.color.secondary_label)), lp(top = dpi(6)))
        add(card, 12)

        // Only these two states offer an upload. For submitted, reviewing, approved or any
        // unlisted value, the bottom area is hidden.
        if (status == null || status == "rejected") {
            bottomButton("Envoyer une piece d'identite") { button = it; picker.launch("image/*") }
        } else b.bottom.visibility = View.GONE
    }

    /** Uploads the picked image, submits its URL, then shows the pending state. */
    private fun send(uri: Uri) {
        button?.setLoading(true)
        launch {
            try {
                val resolver = requireContext().contentResolver
                // The type falls back to image/jpeg when the resolver reports none.
                val mime = resolver.getType(uri) ?: "image/jpeg"
                // Reading the stream blocks, so it runs on the IO dispatcher. A null stream throws
                // here and ends in the catch.
                val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)!!.use { it.readBytes() } }
                val res = ApiClient.upload(bytes, "document.jpg", mime, "kyc")
                // The URL is taken from data.url, or from a top-level url when data.url is absent.
                val url = res["data"]["url"].nonEmpty ?: res["url"].stringValue
                ApiClient.post(ApiEndpoints.KYC_SUBMIT, mapOf("documentUrl" to url, "documentType" to "id_card"))
                // The session and the screen switch to submitted locally instead of reloading the
                // status from the server.
                UserSession.mutate { it.copy(kycStatus = "submitted") }
                toastSuccess("Piece envoyee")
                if (hasView) render("submitted")
            } catch (e: Exception) {
                // Rethrowing lets coroutine cancellation pass through instead of being shown as an
                // error toast.
                if (e is CancellationException) throw e
                toastError(e)
                if (hasView) button?.setLoading(false)
            }
        }
    }
}

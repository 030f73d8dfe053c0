/*
 * Shows one prep order. The order id is read from the fragment arguments, `load` fetches the order
 * from FulfillmentRepository, and the page is rebuilt with a status header, a card of product
 * lines ending in the total, and a client card. Loading runs once when the page is built, again on
 * refresh, and again from the retry button. Each run clears the content before adding views, so
 * repeated loads replace earlier sections instead of stacking them. A failed or missing order
 * shows an empty state with a retry action.
 */
package com.lorraren.app.features.fulfillment

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.DashedDividerView
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.clientCard
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.panel
import com.lorraren.app.design.productLine
import com.lorraren.app.design.statusHeader
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack

/** Order detail (prep order) with product images and client info. */
class PrepOrderDetailFragment : PageFragment() {

    override val title: String get() = "Commande"
    /**
     * The non-null assertion requires the fragment to be created through `create`, which stores
     * the id; without that argument this line throws.
     */
    private val orderId: String get() = requireArguments().getString("id")!!

    override val pageName: String get() = "order_$orderId"

    companion object {
        fun create(id: String) = PrepOrderDetailFragment().apply {
            arguments = bundleOf("id" to id)
        }
    }

    override fun buildPage(savedInstanceState: Bundle?) {
        enableRefresh { load() }
        content.addView(ProgressBar(requireContext()), lp(-1, requireContext().dpi(200)))
        launch { load() }
    }

    private suspend fun load() {
        // Any exception from the fetch becomes null, so the failure branch below covers both
        // errors and absent orders.
        val order = runCatching { FulfillmentRepository.order(orderId) }.getOrNull()
        // Returns if `hasView` is false once the suspending fetch ends, before any view is
        // touched.
        if (!hasView) return
        val c = requireContext()
        // Removes the spinner or the previous render, so a refresh does not duplicate sections.
        content.removeAllViews()

        if (order == null) {
            add(EmptyStateView(c).set(
                R.drawable.ic_wifi_off, "Commande introuvable",
                "Impossible de charger cette commande.", "Reessayer",
            ) { launch { load() } })
            return
        }

        b.topBar.title = order.number
        add(c.statusHeader(order.status, "Recue le ${Format.date(order.createdAt, short = true, time = true)}"),
            top = 8)

        val itemsCard = c.vstack(18, c.panel()).apply {
            addView(TextView(c).also { it.eyebrow("Articles") })
            order.items.forEach { li ->
                addView(
                    c.productLine(li.name, li.imageUrl, li.quantity, li.unitPrice, li.lineTotal),
                    lp(top = c.dpi(12)),
                )
            }
            addView(DashedDividerView(c), lp(top = c.dpi(14)))
            addView(c.hstack().apply {
                addView(c.text("Total", 17f, Fonts.semibold(c)), lp(0, -2, 1f))
                addView(c.text(Format.fcfa(order.total), 24f, Fonts.bold(c), tracking = -0.7f))
            }, lp(top = c.dpi(12)))
        }
        add(itemsCard, top = 14)

        add(c.clientCard(order.ownerName, order.phoneNumber, order.address,
            order.deliveryDate), top = 14)
    }
}

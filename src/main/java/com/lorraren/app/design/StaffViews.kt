/*
 * Builds the Staff screens' views in code, as extension functions on Context and ImageView, with
 * no XML layouts. The small builders (vstack, hstack, text, lp) are combined by the card functions
 * into status headers, product lines, client cards, stat tiles, order and mission rows, a mission
 * header and a list of delivery stops. Each card function returns a new detached view tree that
 * the caller must add to its own hierarchy. Click callbacks passed in are attached to the returned
 * card or row. Phone numbers are handed to the dialer through dial.
 */
package com.lorraren.app.design

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import coil.Coil
import coil.request.ImageRequest

import com.lorraren.app.R
import com.lorraren.app.core.utils.BackgroundRemover
import com.lorraren.app.core.utils.Format
import com.lorraren.app.features.fulfillment.FulfillmentOrder
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus
import com.lorraren.app.features.fulfillment.MissionStop
import com.lorraren.app.features.orders.OrderStatus

import java.util.Locale

// ─────────────────────────────────────────────────────────────────────────────
//  Composants partagés côté Staff.
// ─────────────────────────────────────────────────────────────────────────────

/** Charge l'image produit détourée via Coil ; sans URL ou en cas d'erreur,
 *  affiche une icône boîte centrée sur un fond arrondi. */
fun ImageView.loadProduct(url: String?) {
    // The placeholder is built before the URL check because it serves two cases: it is shown right
    // away when there is no URL, and it is the error drawable when loading fails.
    val c = context

    // Placeholder : fond arrondi + icône au centre
    val placeholder = LayerDrawable(arrayOf<Drawable>(
        c.rounded(0, 16),
        c.icon(R.drawable.ic_box).apply {
            setTint(c.col(R.color.brand))
            alpha = 140
        }
    )).apply {
        // Layer 1 is the box icon. It gets centre gravity and a fixed size so it does not stretch
        // over the whole rounded background in layer 0.
        setLayerGravity(1, Gravity.CENTER)
        setLayerSize(1, c.dpi(26), c.dpi(26))
    }

    // A null or empty URL returns before any Coil request is enqueued, so the view keeps the
    // static placeholder.
    if (url.isNullOrEmpty()) {
        setImageDrawable(placeholder)
        return
    }

    val loader = Coil.imageLoader(context)

    val request = ImageRequest.Builder(context)
        .data(url)
        .target(this)
        .apply {
            // The Cutout transformation runs on the decoded image before Coil puts it into this
            // view.
            transformations(BackgroundRemover.Cutout)
            error(placeholder)
            // No drawable is shown while loading. The cast picks the Drawable? overload, because a
            // bare null would be ambiguous between the builder's overloads.
            placeholder(null as Drawable?)
            crossfade(true)
        }
        .build()

    // The request runs asynchronously, and because of target(this) its result is set on this same
    // ImageView.
    loader.enqueue(request)
}


/**
 * The single paddingDp value is applied to all four sides. A null bg leaves the layout with no
 * background.
 */
fun Context.vstack(paddingDp: Int = 0, bg: Drawable? = null): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = bg
        setPadding(dpi(paddingDp), dpi(paddingDp), dpi(paddingDp), dpi(paddingDp))
    }

/**
 * Children are centred vertically by default. Callers that need top alignment, such as
 * statusHeader and missionHeader, override the gravity afterwards.
 */
fun Context.hstack(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

/**
 * All font, colour and letter-spacing settings go through style(), and the colour defaults to the
 * label colour.
 */
fun Context.text(
    value: String,
    sizeSp: Float,
    weight: Typeface,
    color: Int = col(R.color.label),
    tracking: Float = 0f,
): TextView = TextView(this).apply { text = value; style(sizeSp, weight, color, tracking) }

/**
 * By default the width fills the parent and the height wraps. Callers pass -2 for WRAP_CONTENT and
 * -1 for MATCH_PARENT. For example, lp(0, -2, 1f) gives a zero width with weight 1, so the child
 * takes whatever horizontal space its siblings leave.
 */
fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT,
       h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
       weight: Float = 0f, top: Int = 0, start: Int = 0): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(w, h, weight).apply { topMargin = top; marginStart = start }

fun Context.dial(phone: String) {
    // Whitespace is removed before building the tel: URI, so "01 23 45" becomes tel:012345.
    // ACTION_DIAL only opens the dialer with the number filled in. Any exception from
    // startActivity, such as no app handling the intent, is swallowed, and the tap then does
    // nothing.
    runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { !it.isWhitespace() }))) }
}

/** En-tête statut : titre, sous-titre, icône ronde et progression par étapes
 *  (masquée pour une commande annulée ou problématique). */
fun Context.statusHeader(status: OrderStatus, subtitle: String): View {
    val tint = col(status.colorRes)
    // Cancelled and problematic orders have no place on the timeline, so this flag hides both the
    // progress bar and the step caption further down.
    val isStopped = status == OrderStatus.CANCELLED || status == OrderStatus.PROBLEMATIC

    // The card background is a diagonal gradient from a faint 14% wash of the status colour at the
    // top right to the plain card colour.
    val card = vstack(20, GradientDrawable(GradientDrawable.Orientation.TR_BL,
        intArrayOf(tint.withAlpha(0.14f), col(R.color.card))).apply { cornerRadius = dp(28) })

    val row = hstack().apply { gravity = Gravity.TOP }
    val left = vstack()
    left.addView(TextView(this).also { it.eyebrow("Statut", tint) })
    left.addView(text(status.title, 28f, Fonts.bold(this), tracking = -0.9f),
        lp(-2, -2, top = left.dpi(6)))
    left.addView(text(subtitle, 13f, Fonts.regular(this), col(R.color.secondary_label)),
        lp(-2, -2, top = left.dpi(6)))
    row.addView(left, lp(0, -2, 1f))

    val badge = ImageView(this).apply {
        setImageResource(status.icon)
        imageTintList = ColorStateList.valueOf(Color.WHITE)
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(tint.withAlpha(0.75f), tint)).apply { shape = GradientDrawable.OVAL }
        setPadding(dpi(17), dpi(17), dpi(17), dpi(17)); elevation = dp(6)
    }
    row.addView(badge, LinearLayout.LayoutParams(dpi(60), dpi(60)))
    card.addView(row)

    // status.step counts from zero, so the current step shown is step + 1. For example, step 2 on
    // a five-entry TIMELINE fills three segments and reads "Etape 3 sur 5".
    if (!isStopped) {
        card.addView(StepProgressView(this).also {
            it.set(OrderStatus.TIMELINE.size, status.step + 1, tint, height = 6)
        }, lp(top = card.dpi(18)))
        card.addView(text("Etape ${status.step + 1} sur ${OrderStatus.TIMELINE.size}", 12f, Fonts.medium(this),
            col(R.color.secondary_label)), lp(-2, -2, top = card.dpi(8)))
    }
    return card
}

/** Ligne produit de commande : miniature 54dp sur surface grise + pastille quantité
 *  dorée en coin haut, nom + prix unitaire au centre, total à droite. */
fun Context.productLine(name: String?, imageUrl: String?, quantity: Int, unitPrice: Double, total: Double): View {
    val row = hstack()
    val visual = FrameLayout(this).apply {
        // The 60dp frame holds a 54dp image at the top start and the quantity pill at the top end.
        // The pill is then moved 6dp further right and 6dp up so that it sits over the image's
        // corner.
        clipChildren = false
        addView(ImageView(context).apply {
            background = rounded(col(R.color.canvas), 16)
            setPadding(dpi(6), dpi(6), dpi(6), dpi(6))
            loadProduct(imageUrl)
        }, FrameLayout.LayoutParams(dpi(54), dpi(54)))
        addView(text("×$quantity", 11f, Fonts.bold(context), col(R.color.on_gold)).apply {
            background = capsule(col(R.color.gold)); setPadding(dpi(6), 0, dpi(6), 0)
            gravity = Gravity.CENTER; height = dpi(20); translationX = dp(6); translationY = -dp(6)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpi(20), Gravity.TOP or Gravity.END))
    }
    row.addView(visual, LinearLayout.LayoutParams(dpi(60), dpi(60)))

    val info = vstack()
    // A null name falls back to "Produit", and long names wrap to at most two lines.
    info.addView(text(name ?: "Produit", 15f, Fonts.medium(this)).apply { maxLines = 2 })
    // Shows the unit breakdown: quantity 2 at unitPrice 1500 reads "2 × " followed by
    // Format.fcfa(1500). The total on the right is the value passed in and is not recomputed from
    // these two.
    info.addView(text("$quantity × ${Format.fcfa(unitPrice)}", 12f, Fonts.medium(this), col(R.color.secondary_label)))
    row.addView(info, lp(0, -2, 1f, start = dpi(10)))
    row.addView(text(Format.fcfa(total), 15f, Fonts.semibold(this)))
    return row
}

/** Carte client : nom, téléphone avec bouton d'appel, adresse, date de livraison et paiement. */
fun Context.clientCard(name: String, phone: String, address: String, deliveryDate: String?): View {
    val card = vstack(16, panel())
    card.addView(TextView(this).also { it.eyebrow("Client") })

    val header = hstack()
    header.addView(iconBadge(R.drawable.ic_person, col(R.color.brand), 40))
    val nameCol = vstack()
    nameCol.addView(text(name, 17f, Fonts.semibold(this)))
    // An empty phone string drops both the phone line here and the green call button below.
    if (phone.isNotEmpty()) nameCol.addView(text(phone, 12f, Fonts.medium(this), col(R.color.secondary_label)))
    header.addView(nameCol, lp(0, -2, 1f, start = dpi(12)))
    if (phone.isNotEmpty()) {
        header.addView(iconBadge(R.drawable.ic_phone, col(R.color.success), 44, filled = true).apply {
            pressable(0.9f); setOnClickListener { dial(phone) }
        })
    }
    card.addView(header, lp(top = card.dpi(12)))

    // The local helper appends one icon-and-label row directly to card, through the closure, with
    // a 12dp gap above each row.
    fun info(icon: Int, label: String) {
        val r = hstack()
        r.addView(iconBadge(icon, col(R.color.brand), 34))
        r.addView(text(label, 15f, Fonts.medium(this)), lp(0, -2, 1f, start = card.dpi(12)))
        card.addView(r, lp(top = card.dpi(12)))
    }
    // The address row is always shown, with a fallback text when it is empty. The date row appears
    // only when deliveryDate is non-null. The payment line is fixed and always present.
    info(R.drawable.ic_location, address.ifEmpty { "Adresse non renseignee" })
    if (deliveryDate != null) info(R.drawable.ic_calendar, "Livraison prevue le $deliveryDate")
    info(R.drawable.ic_cash, "Paiement a la livraison")
    return card
}

// ─── Tuile statistique cliquable ───────────────────────────────────────────

/** Tuile statistique : icône, valeur et libellé. La tuile `filled` utilise la surface
 *  héro avec texte blanc ; les autres sont des surfaces plates. */
fun Context.statTile(value: Int, label: String, icon: Int, color: Int,
                     filled: Boolean, onClick: () -> Unit): View {
    // The filled tile sits on the hero surface; every other tile uses a flat panel. The corner
    // radius of 22 is the same in both cases.
    val tile = vstack(14, if (filled) heroSurface(22) else panel(22))

    tile.addView(ImageView(this).apply {
        setImageResource(icon)
        // The filled variant swaps the colours: a brand-coloured icon on a white circle. Otherwise
        // the icon takes the given colour on a 12% tint of that same colour.
        imageTintList = ColorStateList.valueOf(if (filled) col(R.color.brand) else color)
        background = oval(if (filled) Color.WHITE else color.withAlpha(0.12f))
        setPadding(dpi(8), dpi(8), dpi(8), dpi(8))
    }, LinearLayout.LayoutParams(dpi(32), dpi(32)))

    tile.addView(text("$value", 26f, Fonts.bold(this),
        if (filled) Color.WHITE else col(R.color.label), tracking = -0.8f),
        lp(-2, -2, top = tile.dpi(10)))

    tile.addView(text(label, 12f, Fonts.medium(this),
        if (filled) Color.WHITE.withAlpha(0.8f) else col(R.color.secondary_label))
        .apply { maxLines = 1 })

    tile.pressable(0.96f)
    // The haptic selection feedback runs before the caller's onClick, on every tap.
    tile.setOnClickListener { Haptics.selection(it); onClick() }
    return tile
}

// ─── Ligne de commande ─────────────────────────────────────────────────────

/** Rendu d'une ligne de commande : numéro + propriétaire, total et date relative à droite,
 *  adresse, badges et statut en bas. Atténuée si la commande est prise par un autre. */
fun Context.orderRow(o: FulfillmentOrder, onClick: () -> Unit): View {
    val tint = col(o.status.colorRes)
    val card = vstack(16, panel(24))

    val top = hstack()
    top.addView(iconBadge(o.status.icon, tint, 46))
    val title = vstack()
    title.addView(text(o.number, 17f, Fonts.semibold(this)))
    title.addView(text(o.ownerName, 12f, Fonts.medium(this), col(R.color.secondary_label))
        .apply { maxLines = 1 }, lp(top = title.dpi(3)))
    top.addView(title, lp(0, -2, 1f, start = dpi(12)))

    val right = vstack().apply { gravity = Gravity.END }
    right.addView(text(Format.fcfa(o.total), 16f, Fonts.bold(this)))
    right.addView(text(Format.relative(o.createdAt), 12f, Fonts.regular(this), col(R.color.tertiary_label)),
        lp(-2, -2, top = right.dpi(3)))
    top.addView(right)
    card.addView(top)

    val bottom = hstack()
    bottom.addView(text(o.address.ifEmpty { "Adresse non renseignee" }, 12f, Fonts.medium(this),
        col(R.color.secondary_label)).apply {
        // The address stays on one line with an ending ellipsis. The icon bounds are set by hand
        // because setCompoundDrawablesRelative draws a drawable at its existing bounds.
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        icon(R.drawable.ic_location).let {
            it.setTint(col(R.color.secondary_label)); it.setBounds(0, 0, dpi(13), dpi(13))
            setCompoundDrawablesRelative(it, null, null, null); compoundDrawablePadding = dpi(4)
        }
    }, lp(0, -2, 1f))
    // Badges à droite : priorité "lock d'un autre" > nombre d'items
    when {
        o.isLockedByOther -> bottom.addView(StatusPillView(this).also {
            it.set("Prise", col(R.color.warning), R.drawable.ic_lock_fill)
        }, lp(-2, -2, start = bottom.dpi(6)))
        // Only reached when the order is not locked by someone else, and nothing is added when
        // itemCount is 0. The label is pluralised: 1 gives "1 article", 3 gives "3 articles".
        o.itemCount > 0 -> bottom.addView(tag("${o.itemCount} article${if (o.itemCount > 1) "s" else ""}",
            col(R.color.gold_deep)), lp(-2, -2, start = bottom.dpi(6)))
    }
    // The status pill is always the last badge, after any lock or item-count badge.
    bottom.addView(StatusPillView(this).also { it.set(o.status.title, tint) }, lp(-2, -2, start = bottom.dpi(6)))
    card.addView(bottom, lp(top = card.dpi(14)))

    // An order locked by someone else is dimmed to 60% opacity but keeps its click listener.
    card.alpha = if (o.isLockedByOther) 0.6f else 1f
    card.pressable(0.98f); card.setOnClickListener { onClick() }
    return card
}

// ─── Mission ───────────────────────────────────────────────────────────────

/** Rendu d'une ligne de mission. Badge-icône plat + progression + capsule statut. */
fun Context.missionRow(m: Mission, onClick: () -> Unit): View {
    val tint = col(m.status.colorRes)
    val card = vstack(16, panel(24))

    val top = hstack()
    top.addView(iconBadge(m.status.icon, tint, 46))
    val title = vstack()
    title.addView(text(m.number, 17f, Fonts.semibold(this)))
    title.addView(text(m.vehicle ?: "Vehicule a definir", 12f, Fonts.medium(this),
        col(R.color.secondary_label)).apply { maxLines = 1 }, lp(top = title.dpi(3)))
    top.addView(title, lp(0, -2, 1f, start = dpi(12)))
    val right = vstack().apply { gravity = Gravity.END }
    right.addView(text("${m.orderCount} cmd", 16f, Fonts.bold(this)))
    right.addView(text(Format.relative(m.createdAt), 12f, Fonts.regular(this), col(R.color.tertiary_label)),
        lp(-2, -2, top = right.dpi(3)))
    top.addView(right)
    card.addView(top)

    val bottom = hstack()
    bottom.addView(StepProgressView(this).also {
        it.set(MissionStatus.TIMELINE.size, m.status.step + 1, tint)
        // INVISIBLE keeps the weighted space, so the status pill stays at the right edge even for
        // cancelled missions. GONE would collapse the bar and slide the pill to the start.
        it.visibility = if (m.status == MissionStatus.CANCELLED) View.INVISIBLE else View.VISIBLE
    }, lp(0, -2, 1f).apply { marginEnd = bottom.dpi(12) })
    bottom.addView(StatusPillView(this).also { it.set(m.status.title, tint) })
    card.addView(bottom, lp(top = card.dpi(14)))

    card.pressable(0.98f); card.setOnClickListener { onClick() }
    return card
}

/**
 * Builds the hero card at the top of a mission: eyebrow, status title, vehicle (or "Vehicule a
 * definir"), a round status icon, a white progress bar and three equal stat columns.
 */
fun Context.missionHeader(m: Mission): View {
    val card = vstack(20, heroSurface(28))
    val top = hstack().apply { gravity = Gravity.TOP }
    val titleCol = vstack()
    titleCol.addView(TextView(this).also { it.eyebrow("Mission", Color.WHITE.withAlpha(0.75f)) })
    titleCol.addView(text(m.status.title, 28f, Fonts.bold(this), Color.WHITE, tracking = -0.9f),
        lp(-2, -2, top = titleCol.dpi(6)))
    titleCol.addView(text(m.vehicle ?: "Vehicule a definir", 13f, Fonts.regular(this),
        Color.WHITE.withAlpha(0.8f)), lp(-2, -2, top = titleCol.dpi(6)))
    top.addView(titleCol, lp(0, -2, 1f))
    top.addView(ImageView(this).apply {
        setImageResource(m.status.icon); imageTintList = ColorStateList.valueOf(Color.WHITE)
        background = oval(Color.WHITE.withAlpha(0.2f), Color.WHITE.withAlpha(0.3f))
        setPadding(dpi(15), dpi(15), dpi(15), dpi(15))
    }, LinearLayout.LayoutParams(dpi(54), dpi(54)))
    card.addView(top)

    card.addView(StepProgressView(this).also {
        // The fill is solid white on a 25% white track, to stay readable on the hero surface. The
        // step is converted from zero-based in the same way as in missionRow.
        it.set(MissionStatus.TIMELINE.size, m.status.step + 1, Color.WHITE,
            Color.WHITE.withAlpha(0.25f), height = 6)
    }, lp(top = card.dpi(18)))

    val stats = hstack()
    // The three pairs become equal-weight columns. The middle value compares delivered stops with
    // all stops: 2 delivered out of 5 stops reads "2/5".
    listOf("${m.orderCount}" to "commandes", "${m.deliveredCount}/${m.stops.size}" to "livrees",
        Format.fcfa(m.total) to "a encaisser").forEach { (v, l) ->
        val column = vstack()
        column.addView(text(v, 17f, Fonts.bold(this), Color.WHITE).apply { maxLines = 1 })
        column.addView(text(l, 12f, Fonts.regular(this), Color.WHITE.withAlpha(0.75f)))
        stats.addView(column, lp(0, -2, 1f))
    }
    card.addView(stats, lp(top = card.dpi(18)))
    return card
}

/**
 * Lays out a mission's stops as a vertical timeline. Each row has a numbered or checked rail
 * badge, the shop, its address, the amount and items, an optional call link, state pills and any
 * client issue. Rows become clickable only when onSelect is provided.
 */
fun Context.stopsCard(stops: List<MissionStop>, onSelect: ((MissionStop) -> Unit)? = null): View {
    val card = vstack(18, panel())
    val head = hstack()
    head.addView(TextView(this).also { it.eyebrow("Points de livraison") }, lp(0, -2, 1f))
    // The header amount is the sum of every stop's total, so an empty list shows the formatted
    // zero.
    head.addView(text(Format.fcfa(stops.sumOf { it.total }), 13f, Fonts.semibold(this)))
    card.addView(head)

    // With no stops, only this message is added, and the loop below adds no rows.
    if (stops.isEmpty()) card.addView(text("Aucune commande dans cette mission", 15f, Fonts.regular(this),
        col(R.color.secondary_label)), lp(top = card.dpi(12)))

    stops.forEachIndexed { i, stop ->
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Rail vertical : pastille numérotée (ou coche si livrée) reliée au point suivant
        val rail = vstack().apply { gravity = Gravity.CENTER_HORIZONTAL }
        val badge = FrameLayout(this).apply {
            // Delivered stops get a green badge with a check mark. The others get a brand-coloured
            // badge with their one-based position, for example "1" for index 0.
            background = oval(col(if (stop.isDelivered) R.color.success else R.color.brand))
            if (stop.isDelivered) addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_check); imageTintList = ColorStateList.valueOf(Color.WHITE)
            }, FrameLayout.LayoutParams(dpi(12), dpi(12), Gravity.CENTER))
            else addView(text("${i + 1}", 13f, Fonts.bold(context), Color.WHITE).apply {
                gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1))
        }
        rail.addView(badge, LinearLayout.LayoutParams(dpi(28), dpi(28)))
        // The connector line is only drawn under stops that have a next one. Its zero height with
        // weight 1 lets it fill the rest of the rail, which matches the row's height.
        if (i < stops.lastIndex) {
            rail.addView(View(this).apply { setBackgroundColor(col(R.color.hairline)) },
                LinearLayout.LayoutParams(dpi(2), 0, 1f))
        }
        row.addView(rail, LinearLayout.LayoutParams(dpi(28), LinearLayout.LayoutParams.MATCH_PARENT))

        val info = vstack().apply {
            // Only rows that are followed by another get 16dp of bottom padding. This lengthens
            // the row, and so the connector line, and spaces the stops apart.
            setPadding(0, 0, 0, if (i < stops.lastIndex) dpi(16) else 0)
        }
        val name = hstack()
        name.addView(text(stop.shopName, 15f, Fonts.semibold(this)), lp(0, -2, 1f))
        // The distance tag shows only for undelivered stops that have a distance. Locale.FRANCE
        // gives a comma decimal, so 3.14 reads "3,1 km".
        if (!stop.isDelivered) stop.distanceFromPrevKm?.let { d ->
            name.addView(tag(String.format(Locale.FRANCE, "%.1f km", d), col(R.color.gold_deep)))
        }
        info.addView(name)
        info.addView(text(stop.address.ifEmpty { "Adresse non renseignee" }, 12f, Fonts.regular(this),
            col(R.color.secondary_label)), lp(top = info.dpi(4)))

        val meta = hstack()
        // The suffix adds a middle dot and a pluralised item count, such as " · 2 articles". With
        // zero items it is empty, and only the amount shows.
        val items = if (stop.itemCount > 0) " \u00b7 ${stop.itemCount} article${if (stop.itemCount > 1) "s" else ""}" else ""
        meta.addView(text("${Format.fcfa(stop.total)}$items", 12f, Fonts.semibold(this)))
        if (stop.phoneNumber.isNotEmpty()) {
            meta.addView(text("Appeler", 12f, Fonts.semibold(this), col(R.color.success)).apply {
                setPadding(dpi(10), dpi(4), dpi(4), dpi(4))
                setOnClickListener { dial(stop.phoneNumber) }
            })
        }
        // This empty weighted spacer pushes any state pill to the right end of the meta line.
        meta.addView(View(this), lp(0, 1, 1f))
        // Delivered wins over the order status. "Sur place" shows only for undelivered stops whose
        // order is DELIVERING.
        if (stop.isDelivered) meta.addView(StatusPillView(this).also {
            it.set("Livree", col(R.color.success))
        })
        else if (stop.orderStatus == OrderStatus.DELIVERING) meta.addView(StatusPillView(this).also {
            it.set("Sur place", col(R.color.warning))
        })
        info.addView(meta, lp(top = info.dpi(6)))
        // A non-null client issue adds a warning line prefixed with the ⚠ sign.
        stop.clientIssue?.let {
            info.addView(text("\u26a0 $it", 12f, Fonts.medium(this), col(R.color.warning)),
                lp(top = info.dpi(4)))
        }
        row.addView(info, lp(0, -2, 1f, start = dpi(14)))
        // Without onSelect, rows get no press effect and no click listener. Only the "Appeler"
        // link stays tappable.
        onSelect?.let {
            row.pressable(0.98f)
            // The lambda parameter is named _ so that it does not hide it, which here is the
            // onSelect callback to be called with this stop.
            row.setOnClickListener { _ -> it(stop) }
        }
        card.addView(row, lp(top = card.dpi(12)))
    }
    return card
}

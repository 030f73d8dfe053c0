/*
 * Shared cache of Typefaces keyed by font resource ID, so each weight is loaded once and reused by
 * every caller.
 */
package com.lorraren.app.design

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.lorraren.app.R

/** The Geist weights, loaded once and cached. */
object Fonts {
    private val cache = HashMap<Int, Typeface>()

    /**
     * A font that fails to load falls back to Typeface.DEFAULT, and that fallback is cached too,
     * so the load is not retried.
     */
    private fun load(ctx: Context, id: Int): Typeface =
        cache.getOrPut(id) { ResourcesCompat.getFont(ctx, id) ?: Typeface.DEFAULT }

    fun regular(ctx: Context) = load(ctx, R.font.geist_regular)
    fun medium(ctx: Context) = load(ctx, R.font.geist_medium)
    fun semibold(ctx: Context) = load(ctx, R.font.geist_semibold)
    fun bold(ctx: Context) = load(ctx, R.font.geist_bold)
}

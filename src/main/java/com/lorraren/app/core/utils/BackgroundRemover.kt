package com.lorraren.app.core.utils

import android.graphics.Bitmap
import android.graphics.Color
import coil.size.Size
import coil.transform.Transformation

/** Cuts product photos out of their plain studio background. */
object BackgroundRemover {
    /** Squared RGB distance under which a pixel counts as background. */
    private const val TOLERANCE = 48 * 48

    /**
     * Flood-fills from the border over pixels close to the border's dominant colour and makes them
     * transparent; the product inside keeps its pixels. A border with no dominant colour (a photo
     * rather than a plain background) leaves the image as it is.
     */
    object Cutout : Transformation {
        override val cacheKey = "BackgroundRemover.Cutout"

        override suspend fun transform(input: Bitmap, size: Size): Bitmap {
            val w = input.width
            val h = input.height
            val px = IntArray(w * h)
            input.getPixels(px, 0, w, 0, 0, w, h)
            val border = (0 until w).flatMap { listOf(it, (h - 1) * w + it) } +
                (1 until h - 1).flatMap { listOf(it * w, it * w + w - 1) }

            // Dominant colour: the most common border colour, quantised to 16 levels per channel.
            val buckets = border.groupBy { px[it] and 0xF0F0F0 }
            val top = buckets.values.maxByOrNull { it.size } ?: return input
            if (top.size * 2 < border.size) return input
            val ref = top.first().let { px[it] }

            fun isBackground(c: Int): Boolean {
                if (Color.alpha(c) == 0) return true
                val dr = Color.red(c) - Color.red(ref)
                val dg = Color.green(c) - Color.green(ref)
                val db = Color.blue(c) - Color.blue(ref)
                return dr * dr + dg * dg + db * db <= TOLERANCE
            }

            val seen = BooleanArray(w * h)
            val queue = IntArray(w * h)
            var head = 0
            var tail = 0
            for (i in border) if (!seen[i] && isBackground(px[i])) { seen[i] = true; queue[tail++] = i }
            while (head < tail) {
                val i = queue[head++]
                px[i] = Color.TRANSPARENT
                val x = i % w
                for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < w - 1) i + 1 else -1, i - w, i + w)) {
                    if (n in 0 until w * h && !seen[n] && isBackground(px[n])) { seen[n] = true; queue[tail++] = n }
                }
            }
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
        }
    }
}

/*
 * Builds French display strings from fixed month names rather than locale data. relative chooses a
 * wording from elapsed seconds and calendar days, and both relative and date use dayMonth for the
 * day and month.
 */
package com.lorraren.app.core.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

/** French display formats for amounts and dates. */
object Format {
    /**
     * Indexed by Calendar.MONTH, which counts from 0, so January is months[0].
     */
    private val months = listOf("janvier", "fevrier", "mars", "avril", "mai", "juin", "juillet", "aout",
        "septembre", "octobre", "novembre", "decembre")

    /** 12500.0 -> "12 500 FCFA". */
    fun fcfa(amount: Double): String =
        "%,d".format(Locale.US, amount.roundToLong()).replace(',', ' ') + " FCFA"

    /** "A l'instant", "Il y a 5 min", "Il y a 2 h", "Hier", else "12 mars". */
    fun relative(d: Date): String {
        // A date in the future gives a negative count and reads "A l'instant".
        val seconds = (System.currentTimeMillis() - d.time) / 1000
        return when {
            seconds < 60 -> "A l'instant"
            seconds < 3600 -> "Il y a ${seconds / 60} min"
            // After the first hour, hours show only for today: 3 h before 01:00 falls on
            // yesterday, so that case reads "Hier".
            isSameDay(d, 0) -> "Il y a ${seconds / 3600} h"
            isSameDay(d, -1) -> "Hier"
            else -> dayMonth(d)
        }
    }

    /** "12 mars 2025" (short: "12/03/2025"), with " a 14:05" when [time]. */
    fun date(d: Date, short: Boolean = false, time: Boolean = false): String {
        val day = if (short) SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(d)
        else "${dayMonth(d)} ${SimpleDateFormat("yyyy", Locale.FRANCE).format(d)}"
        return if (time) "$day a ${SimpleDateFormat("HH:mm", Locale.FRANCE).format(d)}" else day
    }

    private fun dayMonth(d: Date): String {
        val c = Calendar.getInstance().apply { time = d }
        return "${c.get(Calendar.DAY_OF_MONTH)} ${months[c.get(Calendar.MONTH)]}"
    }

    private fun isSameDay(d: Date, offsetDays: Int): Boolean {
        // Today is shifted by offsetDays, and both year and day of year are compared, so 1 January
        // minus one day correctly matches 31 December of the previous year.
        val a = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offsetDays) }
        val b = Calendar.getInstance().apply { time = d }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}

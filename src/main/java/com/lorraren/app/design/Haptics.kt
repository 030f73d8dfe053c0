package com.lorraren.app.design

import android.view.HapticFeedbackConstants
import android.view.View

/** Light haptic ticks. */
object Haptics {
    /** A tick for a selection change (tab, segment, tile). */
    fun selection(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}

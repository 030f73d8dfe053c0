package com.lorraren.app.nav

/** A screen that handles system back itself; true when it did. */
interface BackHandling {
    fun handleBack(): Boolean
}

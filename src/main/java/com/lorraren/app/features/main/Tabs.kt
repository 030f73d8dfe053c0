package com.lorraren.app.features.main

import androidx.fragment.app.Fragment

/** Access to the main tabs from anywhere; does nothing when MainFragment is not shown. */
object Tabs {
    fun open(fragment: Fragment, tab: Tab) { MainFragment.current?.get()?.open(fragment, tab) }

    fun select(tab: Tab) { MainFragment.current?.get()?.select(tab) }
}

package com.lorraren.app.nav

import androidx.fragment.app.Fragment

/** Pushes [f] onto the nearest enclosing [StackHostFragment]. */
fun Fragment.push(f: Fragment) {
    var host: Fragment? = this
    while (host != null && host !is StackHostFragment) host = host.parentFragment
    (host as? StackHostFragment)?.push(f)
}

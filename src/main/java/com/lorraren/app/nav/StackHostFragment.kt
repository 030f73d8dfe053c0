/*
 * Hosts a stack of child fragments in a single FrameLayout through the child FragmentManager. On a
 * fresh start the root screen is built from the class name in the arguments. Each push hides the
 * current top, adds the new screen and records a back-stack entry, so depth equals the number of
 * screens above the root. A back-stack listener compares the new depth with the previous one to
 * tell pops from pushes, and it calls the optional depth listener on every change.
 */
package com.lorraren.app.nav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment

/**
 * A navigation stack of screens. The root screen is added once; each push covers the screen below
 * (kept hidden, with its view) and goes on the back stack. After a pop the uncovered screen gets
 * [BaseFragment.onReappear].
 */
class StackHostFragment : Fragment(), BackHandling {

    companion object {
        /**
         * The root is stored by class name so it fits in the argument bundle. onViewCreated
         * rebuilds it through the fragment factory.
         */
        fun create(rootClass: Class<out Fragment>) =
            StackHostFragment().apply { arguments = bundleOf("root" to rootClass.name) }
    }

    private var onDepthChanged: (() -> Unit)? = null
    /**
     * Holds the depth seen at the last back-stack change, which the listener needs to recognise a
     * pop.
     */
    private var lastDepth = 0

    /** Screens pushed above the root. */
    val depth: Int get() = childFragmentManager.backStackEntryCount

    /**
     * Covered screens are hidden but stay added. findFragmentById returns the most recently added
     * fragment in the container, which is the top screen.
     */
    private val top: Fragment? get() = childFragmentManager.findFragmentById(R.id.stack_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the depth with the count of a restored back stack, so the first change after
        // recreation is compared against the right value.
        lastDepth = depth
        childFragmentManager.addOnBackStackChangedListener {
            val d = depth
            // Fires only on a decrease, that is a pop. It applies only when the uncovered screen
            // is a BaseFragment whose view exists.
            if (d < lastDepth) (top as? BaseFragment<*>)?.takeIf { it.hasView }?.onReappear()
            lastDepth = d
            onDepthChanged?.invoke()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.stack_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // top is non-null when the manager restored its children, so the root is added only on a
        // fresh start.
        if (top == null) {
            val root = childFragmentManager.fragmentFactory
                .instantiate(requireContext().classLoader, requireArguments().getString("root")!!)
            // commitNow makes the root present at once, so a push right afterwards finds it as top
            // and hides it.
            childFragmentManager.beginTransaction().add(R.id.stack_container, root).commitNow()
        }
    }

    fun setOnDepthChanged(listener: () -> Unit) { onDepthChanged = listener }

    fun push(f: Fragment) {
        val below = top
        // commit runs later, so top and depth reflect the pushed screen only after the transaction
        // executes. A null top means nothing is hidden.
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.push_in, R.anim.push_out, R.anim.pop_in, R.anim.pop_out)
            .apply { if (below != null) hide(below) }
            .add(R.id.stack_container, f)
            .addToBackStack(null)
            .commit()
    }

    /** Pops the top screen; false at the root. */
    fun pop(): Boolean {
        if (depth == 0) return false
        // This pop is immediate, so callers see the new top and depth on return; NewTicketFragment
        // relies on this when it pops and then pushes.
        childFragmentManager.popBackStackImmediate()
        return true
    }

    fun popToRoot() {
        if (depth == 0) return
        // Popping the first entry inclusively removes every pushed screen and leaves only the
        // root.
        childFragmentManager.popBackStackImmediate(
            childFragmentManager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * System back is consumed only when a screen sits above the root; at the root it returns
     * false.
     */
    override fun handleBack(): Boolean = pop()
}

/*
 * Hosts four tabs, each with its own back stack in a StackHostFragment, and switches between them
 * by toggling which container is visible. onBind creates or reuses the hosts, wires the tab bar,
 * insets and badge, starts realtime, presence and unread work, then defers handling of a pending
 * push tap. select, open and handleBack drive navigation, while depth changes in the selected host
 * feed updateTabBar. A weak static reference lets other code reach the live instance, and it is
 * cleared on view destruction only if it still points here.
 */
package com.lorraren.app.features.main

import android.os.Bundle
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.core.services.PushService
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.databinding.FragmentMainBinding
import com.lorraren.app.design.TabBarView
import com.lorraren.app.features.fulfillment.BoardStore
import com.lorraren.app.features.fulfillment.ReadyMissionsFragment
import com.lorraren.app.features.fulfillment.ToPrepareFragment
import com.lorraren.app.features.fulfillment.WarehouseFragment
import com.lorraren.app.features.notifications.NotificationStore
import com.lorraren.app.features.profile.AccountFragment
import com.lorraren.app.nav.BackHandling
import com.lorraren.app.nav.StackHostFragment
import java.lang.ref.WeakReference

class MainFragment : BaseFragment<FragmentMainBinding>(FragmentMainBinding::inflate), BackHandling {

    private val hosts = mutableMapOf<Tab, StackHostFragment>()
    private var selected = Tab.TO_PREPARE

    override fun onBind(savedInstanceState: Bundle?) {
        // Held weakly so the static reference never keeps a destroyed fragment alive.
        current = WeakReference(this)

        val roots = mapOf(
            Tab.TO_PREPARE to (R.id.tab_queue to ToPrepareFragment::class.java),
            Tab.READY to (R.id.tab_missions to ReadyMissionsFragment::class.java),
            Tab.WAREHOUSE to (R.id.tab_alerts to WarehouseFragment::class.java),
            Tab.ACCOUNT to (R.id.tab_account to AccountFragment::class.java),
        )
        for ((tab, spec) in roots) {
            val (containerId, rootFragment) = spec
            val tag = tab.name
            // The enum name is the tag, so hosts restored by the child fragment manager are found
            // and reused instead of being added twice.
            val host = (childFragmentManager.findFragmentByTag(tag) as? StackHostFragment)
                ?: StackHostFragment.create(rootFragment).also {
                    // commitNow attaches the new host synchronously, so it is in place before the
                    // loop continues.
                    childFragmentManager.beginTransaction()
                        .add(containerId, it, tag)
                        .commitNow()
                }
            // selected is read when the callback fires, so depth changes in a hidden tab leave the
            // bar alone.
            host.setOnDepthChanged { if (tab == selected) updateTabBar() }
            hosts[tab] = host
        }

        b.tabBar.setItems(
            listOf(
                TabBarView.Item("A preparer", R.drawable.ic_clipboard_outline, R.drawable.ic_clipboard),
                TabBarView.Item("Pretes", R.drawable.ic_check_circle_outline, R.drawable.ic_check_circle),
                TabBarView.Item("Entrepot", R.drawable.ic_building_outline, R.drawable.ic_building_fill),
                TabBarView.Item("Compte", R.drawable.ic_account_outline, R.drawable.ic_account),
            )
        )
        // The bar reports an index that is mapped through Tab.entries, so item order above must
        // follow the enum order.
        b.tabBar.setOnSelect { select(Tab.entries[it]) }

        ViewCompat.setOnApplyWindowInsetsListener(b.tabBar) { v, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            // For example, a 48px navigation bar with a spacing of 16px gives a 56px margin; the
            // insets are returned unconsumed.
            lp.bottomMargin = nav.bottom + resources.getDimensionPixelSize(R.dimen.spacing) / 2
            v.requestLayout()
            insets
        }

        collectOnView(BoardStore.state) { s ->
            b.tabBar.setBadge(Tab.TO_PREPARE.ordinal, s.toPrepare.size)
        }
        RealtimeService.connect()
        launch { Presence.report() }
        launch { NotificationStore.refreshUnread() }
        // Posting runs the check after onBind returns and the view is attached.
        b.root.post { consumePendingTap() }
    }

    /**
     * With no view the tap stays pending for a later call; it is cleared before routing so a
     * second call cannot open it twice.
     */
    fun consumePendingTap() {
        val tap = PushService.pendingTap ?: return
        if (!hasView) return
        PushService.pendingTap = null
        PushRouting.open(tap)
    }

    /**
     * Reselecting the current tab pops it to its root; otherwise it shows only the container whose
     * list index equals the tab ordinal, then refreshes the bar for the new tab's depth.
     */
    fun select(tab: Tab) {
        if (tab == selected) {
            hosts[tab]?.popToRoot()
            return
        }
        selected = tab
        b.tabBar.select(tab.ordinal)
        listOf(b.tabQueue, b.tabMissions, b.tabAlerts, b.tabAccount)
            .forEachIndexed { i, view -> view.isVisible = i == tab.ordinal }
        updateTabBar()
    }

    fun open(fragment: Fragment, tab: Tab? = null) {
        // When the tab is already selected, select is skipped, so its stack is not popped to root
        // before the push.
        tab?.let { if (it != selected) select(it) }
        hosts[selected]?.push(fragment)
    }

    // Hides the tab bar while a tab has pushed screens, shows it again at the root.
    private fun updateTabBar() {
        if (!hasView) return
        // A missing host counts as depth 0, which shows the bar.
        val pushed = (hosts[selected]?.depth ?: 0) > 0
        val bar = b.tabBar
        // Hiding starts only while the bar is visible, so further pushes do not restart it; a
        // 100px bar slides 160px down.
        if (pushed && bar.isVisible) {
            bar.animate().translationY(bar.height * 1.6f).alpha(0f).setDuration(220)
                .withEndAction { bar.isGone = true }.start()
        } else if (!pushed) { // also cancels a hide still running, and its end action, after a quick pop
            bar.isVisible = true
            bar.animate().translationY(0f).alpha(1f).setDuration(260).start()
        }
    }

    override fun handleBack(): Boolean {
        // Back pops the current stack first, then falls back to the first tab; false only at that
        // tab's root, leaving the caller to handle it.
        if (hosts[selected]?.pop() == true) return true
        if (selected != Tab.TO_PREPARE) {
            select(Tab.TO_PREPARE)
            return true
        }
        return false
    }

    override fun onDestroyView() {
        // Identity check keeps a newer instance that already registered itself from being cleared.
        if (current?.get() === this) current = null
        super.onDestroyView()
    }

    companion object {
        const val TAB_BAR_SPACE_DP = 96
        var current: WeakReference<MainFragment>? = null
            private set
    }
}

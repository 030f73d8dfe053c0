package com.lorraren.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.lorraren.app.core.network.ApiError
import com.lorraren.app.core.tracking.ActivityTracker
import com.lorraren.app.design.Toasts
import com.lorraren.app.nav.push as navPush
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Screen over a view binding. [b] is valid between onCreateView and onDestroyView ([hasView]);
 * coroutines started with [launch] or [collectOnView] end with the view.
 */
abstract class BaseFragment<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB,
) : Fragment() {

    private var binding: VB? = null
    val b: VB get() = binding!!
    val hasView: Boolean get() = binding != null

    /** Name of the page view sent to the activity tracker; blank sends none. */
    open val pageName: String get() = ""

    abstract fun onBind(savedInstanceState: Bundle?)

    /** Shown again after the screen above it was popped. */
    open fun onReappear() = trackPage()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onBind(savedInstanceState)
        trackPage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun trackPage() {
        if (pageName.isNotBlank()) ActivityTracker.trackPageView(pageName)
    }

    fun launch(block: suspend CoroutineScope.() -> Unit): Job =
        viewLifecycleOwner.lifecycleScope.launch(block = block)

    fun <T> collectOnView(flow: Flow<T>, block: suspend (T) -> Unit): Job =
        launch { flow.collect { block(it) } }

    @JvmName("collectFlowOnView")
    fun <T> Flow<T>.collectOnView(block: suspend (T) -> Unit): Job =
        launch { collect { block(it) } }

    /** Adds the status bar height to this view's own top padding. */
    fun View.padTopInset() {
        val base = paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            v.updatePadding(top = base + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            insets
        }
        ViewCompat.requestApplyInsets(this)
    }

    /** Adds the navigation bar (or keyboard) height to this view's own bottom padding. */
    fun View.padBottomInset() {
        val base = paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            val type = WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime()
            v.updatePadding(bottom = base + insets.getInsets(type).bottom)
            insets
        }
        ViewCompat.requestApplyInsets(this)
    }

    fun toastError(e: Throwable) {
        Toasts.error(activity, (e as? ApiError)?.message ?: "Erreur reseau")
    }

    fun toastSuccess(text: String) = Toasts.success(activity, text)

    fun push(fragment: Fragment) = navPush(fragment)
}

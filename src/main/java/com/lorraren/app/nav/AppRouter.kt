/*
 * Routes the app between four full-screen phases by replacing the fragment in the root container
 * of whichever activity is attached. attach must run first: it stores the activity and makes a
 * session expiry return to login. Unless a screen was restored, it also shows the splash and
 * starts the boot sequence. start, the sign-in and sign-out helpers and go all end in show, which
 * runs the transaction; after detach, show and start do nothing.
 */
package com.lorraren.app.nav

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorraren.app.R
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.services.PushService
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.core.tracking.ActivityTracker
import com.lorraren.app.design.Toasts
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.auth.LoginFragment
import com.lorraren.app.features.auth.OnboardingFragment
import com.lorraren.app.features.auth.SplashFragment
import com.lorraren.app.features.main.MainFragment
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Top-level router — swaps full-screen fragments in `R.id.root_container`. */
object AppRouter {

    enum class Phase { LAUNCHING, ONBOARDING, AUTH, MAIN }

    /**
     * Null before attach and after detach; show and start return early while it is null.
     */
    private var activity: AppCompatActivity? = null
    var phase: Phase = Phase.LAUNCHING
        private set

    fun attach(activity: AppCompatActivity, restored: Boolean) {
        this.activity = activity
        ApiClient.onSessionExpired = {
            AuthRepository.clearLocalSession()
            Toasts.error(this.activity, "Session expiree, veuillez vous reconnecter")
            go(Phase.AUTH)
        }
        // On recreation the FragmentManager has already put a screen back, so the splash and boot
        // sequence are skipped rather than replacing it.
        if (restored && activity.supportFragmentManager.findFragmentById(R.id.root_container) != null) {
            return // fragments restored by the FragmentManager itself
        }
        show(SplashFragment(), animate = false)
        activity.lifecycleScope.launch { start() }
    }

    fun detach(activity: AppCompatActivity) {
        // Identity check, so a newer activity attached before the old one detaches is not cleared.
        if (this.activity === activity) this.activity = null
    }

    /** Boot sequence: restores the session while the splash stays up for a minimum time. */
    internal suspend fun start() {
        val act = activity ?: return
        // The delay runs alongside the session restore, so the splash lasts the longer of 600 ms
        // and the restore.
        val splash = act.lifecycleScope.async { minimumSplashDelay() }
        val restored = AuthRepository.restoreSession()
        splash.await()
        if (restored) {
            ActivityTracker.start()
            go(Phase.MAIN)
        } else {
            // A failed restore still clears any leftover local session data.
            AuthRepository.clearLocalSession()
            go(if (AuthRepository.onboardingDone) Phase.AUTH else Phase.ONBOARDING)
        }
    }

    /** Keeps the splash up long enough to be seen. */
    private suspend fun minimumSplashDelay() = delay(600)

    fun finishOnboarding() {
        AuthRepository.onboardingDone = true
        go(Phase.AUTH)
    }

    fun signedIn() {
        ActivityTracker.start()
        go(Phase.MAIN)
    }

    suspend fun signOut() {
        RealtimeService.disconnect()
        AuthRepository.logout()
        go(Phase.AUTH)
    }

    fun go(next: Phase) {
        // Set before show, so phase changes even when no activity is attached and nothing is
        // shown.
        phase = next
        val fragment = when (next) {
            Phase.LAUNCHING -> SplashFragment()
            Phase.ONBOARDING -> OnboardingFragment()
            Phase.AUTH -> StackHostFragment.create(LoginFragment::class.java)
            Phase.MAIN -> MainFragment()
        }
        show(fragment, animate = true)
        // Register the push token once signed in
        if (next == Phase.MAIN) PushService.registerToken()
    }

    private fun show(fragment: Fragment, animate: Boolean) {
        val act = activity ?: return
        val fm = act.supportFragmentManager
        // After the state is saved (app in background) a plain commit would throw
        // IllegalStateException; the swap still happens, so the screen matches phase on return.
        fm.beginTransaction().apply {
            if (animate) setCustomAnimations(R.anim.phase_in, R.anim.phase_out)
            replace(R.id.root_container, fragment)
        }.run { if (fm.isStateSaved) commitAllowingStateLoss() else commit() }
    }
}

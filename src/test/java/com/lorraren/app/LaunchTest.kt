/*
 * Robolectric tests of the startup path: splash, then onboarding, then login on a first run. A
 * recorded onboarding flag sends later launches straight to login. The last test restarts
 * LorrarenApplication.onCreate to show that a stored session survives when the saved API base URL
 * matches the current one, and is dropped when it differs.
 */
package com.lorraren.app

import com.lorraren.app.core.config.Prefs
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.auth.LoginFragment
import com.lorraren.app.features.auth.OnboardingFragment
import com.lorraren.app.features.auth.SplashFragment
import com.lorraren.app.nav.StackHostFragment
import com.lorraren.stubs.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** J1 launch and J2 onboarding. */
class LaunchTest : AppHarness() {
    /**
     * The top-level screen sits in the activity's root container.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.root_container)

    @Test
    fun firstRunShowsSplashThenOnboardingThenLoginAndNextLaunchGoesToLogin() {
        launch()
        // The splash is present right after launch, before any waiting.
        assertTrue(screen() is SplashFragment)
        waitFor("onboarding") { screen() is OnboardingFragment }
        click("Suivant"); waitText("Preparez le chargement")
        click("Suivant"); click("Commencer")
        // Login is shown inside a stack host's child fragments, not directly in the root
        // container.
        waitFor("login") { (screen() as? StackHostFragment)?.childFragmentManager?.fragments?.any { it is LoginFragment } == true }
        waitText("Se connecter")
        assertTrue(AuthRepository.onboardingDone)

        // A full restart with the same preferences; the onboarding flag is expected to survive it.
        stopAll(); startBackend(); launch()
        waitFor("login again") { screen() is StackHostFragment }
        // No onboarding step appears on the second launch.
        assertFalse(shows("Suivant"))
    }

    @Test
    fun skipEndsOnboarding() {
        launch()
        click("Passer")
        waitText("Se connecter")
        assertTrue(AuthRepository.onboardingDone)
    }

    @Test
    fun changedServerUrlClearsStoredSession() {
        val app = RuntimeEnvironment.getApplication() as LorrarenApplication
        runBlocking { AuthRepository.login(StandInBackend.PREP_EMAIL, StandInBackend.PASSWORD) }
        // Records the current server URL as the saved one, so the restart sees no change.
        Prefs.prefs.edit().putString("lorraren_api_base_url", backend.apiUrl).commit()
        // Running onCreate again simulates an app restart over the same stored data.
        app.onCreate()
        assertTrue(AuthRepository.isLoggedIn)

        // The new API URL no longer matches the saved one.
        System.setProperty("lorraren.api", "http://127.0.0.1:1/api")
        app.onCreate()
        // After the restart, the session is gone.
        assertFalse(AuthRepository.isLoggedIn)
    }
}

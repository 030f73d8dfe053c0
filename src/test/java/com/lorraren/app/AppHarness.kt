package com.lorraren.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.design.TextFieldView
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.stubs.StandInBackend
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Starts the stand-in backend, points the app at it and drives MainActivity from its launcher start. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var backend: StandInBackend
    /**
     * Stays null until launch runs; reading activity before then throws.
     */
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    @Before
    fun startBackend() {
        backend = StandInBackend().start()
        // Both properties are set before any launch in the test.
        System.setProperty("lorraren.api", backend.apiUrl)
        System.setProperty("lorraren.ws", backend.wsUrl)
    }

    @After
    fun stopAll() {
        // The activity is paused, stopped and destroyed only when the test launched one.
        controller?.pause()?.stop()?.destroy()
        RealtimeService.disconnect()
        // Gives work posted during teardown 50ms of looper time before the backend stops.
        idle(50)
        backend.shutdown()
    }

    fun launch(intent: android.content.Intent? = null): MainActivity {
        controller = (if (intent != null) Robolectric.buildActivity(MainActivity::class.java, intent)
        else Robolectric.buildActivity(MainActivity::class.java)).setup()
        return activity
    }

    /** A later launch: onboarding done, the login screen shows. */
    fun toLogin() {
        // Marks onboarding as seen, so the launch lands on the login screen.
        AuthRepository.onboardingDone = true
        launch()
        waitText("Se connecter")
    }

    /** Signs in through the repository (as a prior session would have), then launches. */
    fun launchSignedIn(email: String = StandInBackend.PREP_EMAIL): MainActivity {
        // Logging in before launch means the activity starts with a session. waitText then waits
        // for the missions tab.
        runBlocking { AuthRepository.login(email, StandInBackend.PASSWORD) }
        launch()
        waitText("A preparer")
        return activity
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        // The deadline is in nanoseconds: the default of 10,000ms gives 10,000,000,000ns.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!cond()) {
            // On timeout the failure message includes every visible text, which helps show where
            // the app stopped.
            check(System.nanoTime() < end) { "timed out waiting for $what; screen: ${texts()}" }
            // Runs 20ms of looper time and sleeps 5ms of real time, so work on other threads such
            // as network calls can move on.
            idle(); Thread.sleep(5)
        }
    }

    fun root(): View = activity.window.decorView

    fun texts(v: View = root()): List<String> = when {
        // A hidden view and its whole subtree add nothing.
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * shows matches a substring of any text, while has needs a whole text to be equal.
     */
    fun shows(text: String) = texts().any { it.contains(text) }

    fun has(text: String) = texts().contains(text)

    fun waitText(text: String) = waitFor("'$text'") { shows(text) }

    fun <T : View> find(type: Class<T>, v: View = root(), where: (T) -> Boolean = { true }): T? {
        if (!v.isShown) return null
        // Returns the first match in depth-first order, checking a parent before its children;
        // hidden subtrees are skipped.
        if (type.isInstance(v) && where(type.cast(v)!!)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(type, v.getChildAt(i), where)?.let { return it }
        return null
    }

    /** Clicks the nearest clickable view around the first visible text containing [text]. */
    fun click(text: String) {
        waitText(text)
        // The first visible TextView containing the text is taken; the loop then climbs to its
        // nearest clickable ancestor.
        var v: View? = find(TextView::class.java) { it.text.toString().contains(text) }
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v) { "nothing clickable around '$text'" }.performClick()
        // The 400ms idle lets screen changes such as push animations run before the next step.
        idle(400)
    }

    fun fields(): List<TextFieldView> {
        val out = mutableListOf<TextFieldView>()
        fun walk(v: View) {
            if (!v.isShown) return
            // A TextFieldView's children are not searched, so only the outer field views are
            // collected, in tree order.
            if (v is TextFieldView) out += v else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root()); return out
    }

    /**
     * The index follows fields() order; an index out of range throws.
     */
    fun type(index: Int, text: String) { fields()[index].edit.setText(text); idle() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun waitToast(text: String) = waitFor("toast '$text'") { toast()?.contains(text) == true }

    /** Pull-to-refresh on the visible page, waiting until it ends. */
    fun pull() {
        // The refresh gesture is not simulated. The test sets the refreshing state and calls the
        // listener read by reflection from the private mListener field.
        val r = find(SwipeRefreshLayout::class.java)!!.apply { isRefreshing = true }
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(r) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The page being tested is expected to clear isRefreshing when its reload ends.
        waitFor("refresh done") { !r.isRefreshing }
    }

    /**
     * Goes through the back dispatcher just as system back would, then idles 400ms for the
     * transition.
     */
    fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle(400) }
}

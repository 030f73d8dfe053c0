package com.lorraren.app

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lorraren.app.core.services.PushService
import com.lorraren.app.features.main.MainFragment
import com.lorraren.app.nav.AppRouter
import com.lorraren.app.nav.BackHandling

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate on the main theme.
        installSplashScreen()
        // Draw edge-to-edge behind the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Empty host container: MainActivity only switches which screen fragment is
        // in it. All real content lives in the Fragments themselves.
        setContentView(FrameLayout(this).apply { id = R.id.root_container })
        // Cache the pending notification tap so MainFragment can consume it later.
        PushService.pendingTap = PushService.dataFrom(intent)
        // The flag tells the router whether the activity is being restored from saved state.
        AppRouter.attach(this, savedInstanceState != null)
        PushService.requestPermission(this)

        // Route system back to the current screen's modal/inner state before
        // falling back to the default back behaviour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val handling = supportFragmentManager
                    .findFragmentById(R.id.root_container) as? BackHandling
                // A fragment without BackHandling, or one returning false, leaves back to the
                // default behaviour.
                if (handling?.handleBack() == true) return
                // Disable this callback first so the dispatcher reaches the default handler
                // instead of calling it again; re-enable it so the next back press is intercepted.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
    }

    // A notification tap while the activity is alive arrives here, not in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val data = PushService.dataFrom(intent) ?: return
        PushService.pendingTap = data
        // With no live MainFragment the tap stays pending for the next one to consume.
        MainFragment.current?.get()?.consumePendingTap()
    }

    override fun onDestroy() {
        AppRouter.detach(this)
        super.onDestroy()
    }
}

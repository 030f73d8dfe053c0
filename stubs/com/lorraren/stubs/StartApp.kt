// Stand-in for the Android device: Robolectric hosts the app here. Starts the stand-in backend, points the app
// at it, launches MainActivity from its launcher start and writes what the screen shows to target/start.png.
package com.lorraren.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.lorraren.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    @Test
    fun start() {
        val backend = StandInBackend().start()
        System.setProperty("lorraren.api", backend.apiUrl)
        System.setProperty("lorraren.ws", backend.wsUrl)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png (backend ${backend.apiUrl})")
        backend.shutdown()
    }
}

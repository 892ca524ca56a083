package cz.ixlerel.obd

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the app on a phone with Bluetooth on, permissions granted and one paired
 * ELM327 adapter. Saves the settled screen to target/screen.png and prints the auto-connect status and log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2600dp")
class PhoneStart {
    @Test
    fun start() {
        Phone.bluetooth()
        Phone.elmAdapter("OBDII ELM327", bonded = true)
        val activity = Phone.start()
        val controller = activity.controller
        Phone.settle { controller.autoStatus.phase in Phone.SETTLED && !controller.busy }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("autoStatus: ${controller.autoStatus.phase} — ${controller.autoStatus.messageCs}")
        controller.log.forEach { println("log: $it") }
    }
}

/*
 * The start: the host's part of running the app here, where Robolectric plays the phone. Brings up
 * the stand-ins, does what the device does (Host.up), launches MainActivity through create, start
 * and resume, lets the stand-ins answer, writes the activity's window to target/start.png and
 * prints the visible texts of every window, dialogs included.
 * Run: mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.torrolix.alarm.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Start {
    @Test fun start() {
        Host.up()
        val act = Host.main()
        Host.settle(3000)
        val decor = act.window.decorView
        val dm = act.resources.displayMetrics
        if (decor.width == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels)
        }
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val png = File("target/start.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${act.javaClass.simpleName} drawn to $png (${bmp.width}x${bmp.height}); stand-ins at ${StandIns.root}")
        for (w in Host.windows()) {
            val type = (w.layoutParams as? WindowManager.LayoutParams)?.type
            println("== ${if (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) "activity" else "window (dialog)"}:")
            Host.texts(w).forEach { println("   " + it.replace("\n", "\n   ")) }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        StandIns.stop()
    }
}

/*
 * main's exit code, 0 or 1, reports whether StartScreen passed, after printing each failure's
 * trace. StartScreen runs with native graphics so that views draw real pixels; it cancels every
 * request as soon as it is queued, launches the app through AppStart, then prints and draws the
 * screen and any dialog showing over it.
 */
package com.bratavan.prisma

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.auth.App
import com.android.volley.RequestQueue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.system.exitProcess

/**
 * The start (not a test: Surefire's includes match neither class). `mvn -B test-compile
 * exec:exec@start` runs main, which has JUnit run StartScreen under Robolectric: MainActivity as
 * the launcher starts it, the texts on screen printed, a screenshot saved as target/start.png.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartScreen::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {

    @Test
    fun start() {
        // the dashboard hosts are not reachable here: requests to them stay unanswered
        App.requestQueue.addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) request.cancel()
        }
        val activity = AppStart().launch()

        val root = activity.window.decorView
        // The latest dialog counts only while it still shows; one already dismissed gives null.
        val dialog = (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }?.window?.decorView
        println("Screen:")
        texts(root).forEach { println("  $it") }
        dialog?.let { println("Dialog:"); texts(it).forEach { text -> println("  $text") } }

        // the screen, and over it, dimmed, the dialog in the middle as the window manager places it
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.let {
            // 0x99000000 is black at an alpha of 153 out of 255, about 60% opacity, laid over the
            // whole screen.
            canvas.drawColor(0x99000000.toInt())
            // Centres the dialog: on a 1080-wide screen a 900-wide dialog starts at x = 90.
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File("target/start.png")
        // PNG is lossless, so the quality of 100 is ignored; use closes the stream.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    /** The texts of the shown text views (buttons included), in drawing order. */
    private fun texts(view: View): List<String> = when {
        // A hidden view gives nothing, and neither do any of its children.
        !view.isShown -> emptyList()
        // Buttons are TextViews, so they are caught here; blank texts are dropped.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

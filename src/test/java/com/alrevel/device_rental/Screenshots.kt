/*
 * Treats the first root view as the screen. Its size sets the bitmap, and it is the frame every
 * other window is placed within. Each later window is drawn over what came before, after any
 * dimming it asks for. The file's path is printed and returned so a test run shows where the
 * picture went.
 */
package com.alrevel.device_rental

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import java.io.File

/** Draws every window Robolectric holds (activity and dialogs, in z-order) into one PNG under target/screenshots. */
object Screenshots {
    fun save(name: String): File {
        val wmg = WindowManagerGlobal.getInstance()
        val roots = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }
        // first() throws when no window is open, so an activity or dialog must be showing before
        // this is called.
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (view in roots) {
            val lp = view.layoutParams as? WindowManager.LayoutParams
            if (view !== base && lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                // Darkens everything drawn so far by the window's dimAmount. For example, 0.6
                // gives alpha 153 of black.
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Robolectric places no windows: apply each window's gravity as the window manager would
            val frame = Rect()
            // A window with no gravity is centered.
            val gravity = lp?.gravity?.takeIf { it != Gravity.NO_GRAVITY } ?: Gravity.CENTER
            // Gravity.apply places the view's size inside the screen rect with the window's x and
            // y offsets, writing the result into frame.
            Gravity.apply(gravity, view.width, view.height, Rect(0, 0, base.width, base.height), lp?.x ?: 0, lp?.y ?: 0, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screenshots", name).apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        return file
    }
}

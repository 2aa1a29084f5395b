package org.selsaro.appv4

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches the app's launcher intent against the stub server, follows
 * each activity the app opens, prints its name and saves a PNG of its window under target/start/.
 * Not part of the test run (its name matches no test pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        var intent: Intent? = launcher.setClassName(app, info.name)
        val dir = File("target/start").apply { mkdirs() }
        var step = 0
        while (intent != null && step < 8) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            step++
            var next: Intent? = null
            runCatching { idleUntil(5_000) { nextStarted()?.also { next = it } != null } }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File(dir, "%02d-%s.png".format(step, cls.simpleName))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("started ${cls.name} -> ${png.path}")
            intent = next?.takeIf { it.component != null }
        }
    }
}

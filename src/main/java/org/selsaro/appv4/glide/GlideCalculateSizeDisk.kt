package org.selsaro.appv4.glide

import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors

/**
 * Sums the sizes of the given cache folders off the main thread, shows the total in the text view
 * and then calls onDone on the main thread.
 */
class GlideCalculateSizeDisk(private val textView: TextView, private val onDone: () -> Unit) {

    fun execute(vararg folders: File) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val size = folders.sumOf { folder -> folder.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
            Handler(Looper.getMainLooper()).post {
                textView.text = Formatter.formatShortFileSize(textView.context, size)
                onDone()
            }
        }
        executor.shutdown()
    }
}

/*
 * Defines what a reader viewer must provide: its View, page and transition counts, chapter input,
 * page jumps, refresh, and key or motion handling.
 */
package org.selsaro.appv4.ui.reader.viewer

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

interface BaseViewer {
    fun getView(): View

    fun getPageCount(): Int

    fun getPageLastPosition(): Int

    fun getTransitionCount(): Int

    fun setChapters(chapters: List<Any>)

    fun moveToPage(page: Int)

    fun refreshViewer()

    fun handleKeyEvent(event: KeyEvent): Boolean

    fun handleGenericMotionEvent(event: MotionEvent): Boolean
}

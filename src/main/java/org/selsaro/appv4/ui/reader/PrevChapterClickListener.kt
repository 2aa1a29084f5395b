/*
 * Moves the activity to the previous chapter's text and this link, using empty text when there is
 * no previous entry.
 */
package org.selsaro.appv4.ui.reader

import android.view.View

class PrevChapterClickListener(private val link: String, private val activity: ReaderActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.moveChapter(activity.mReaderResponse?.prev?.text ?: "", link)
    }
}

/*
 * Moves the activity to the next chapter's text and this link, using empty text when there is no
 * next entry.
 */
package org.selsaro.appv4.ui.reader

import android.view.View

class NextChapterClickListener(private val link: String, private val activity: ReaderActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.moveChapter(activity.mReaderResponse?.next?.text ?: "", link)
    }
}

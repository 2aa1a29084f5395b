/*
 * On click, asks the owning activity to move to the chapter held in dataNext.
 */
package org.selsaro.appv4.ui.reader

import android.view.View
import org.selsaro.appv4.database.download.DownloadData

class NextDownloadClickListener(
    private val dataNext: DownloadData,
    private val holder: ReaderActivityOnCreateHolder
): View.OnClickListener {
    override fun onClick(view: View?) {
        // A null chapter text or reader link is passed as an empty string.
        holder.owner.activity.moveChapter(dataNext.chapterText?:"", dataNext.readerLink?:"")
    }
}

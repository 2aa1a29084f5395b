/*
 * On click, asks the owning activity to move to the chapter held in dataPrev.
 */
package org.selsaro.appv4.ui.reader

import android.view.View
import org.selsaro.appv4.database.download.DownloadData

class PrevDownloadClickListener(
    private val dataPrev: DownloadData,
    private val holder: ReaderActivityOnCreateHolder
): View.OnClickListener {
    override fun onClick(view: View?) {
        // A null chapter text or reader link is passed as an empty string.
        holder.owner.activity.moveChapter(dataPrev.chapterText?:"", dataPrev.readerLink?:"")
    }
}

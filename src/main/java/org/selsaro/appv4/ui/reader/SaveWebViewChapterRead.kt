/*
 * Does the same seeding for a web view viewer, reaching the activity through the holder: when the
 * history entry has no chapter-read record, it stores the last page position, serialises one
 * record of chapter text, position and page count, and inserts the entry.
 */
package org.selsaro.appv4.ui.reader

import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.ChapterReadData
import org.selsaro.appv4.ui.reader.viewer.webview.WebViewViewer
import org.selsaro.appv4.utils.Utility

suspend fun saveWebViewChapterRead(
    holder: ReaderActivityOnCreateHolder,
    viewer: WebViewViewer,
    data:DownloadData
){
    // An existing non-empty record is left unchanged, so nothing is saved.
    if(holder.owner.activity.sejarahData.chapterRead.isNullOrEmpty()) {
        holder.owner.activity.sejarahData.pagePosition = viewer.getPageLastPosition()
        holder.owner.activity.sejarahData.chapterRead =
            Utility.penandaBacaHelperToString(
                ChapterReadData(
                    listOf(
                        ChapterRead(
                            holder.owner.activity.sejarahData.chapterText!!,
                            viewer.getPageLastPosition(),
                            viewer.getPageCount()
                        )
                    )
                )
            )
        holder.owner.activity.sejarahViewModel.insert(holder.owner.activity.sejarahData)
    }
}

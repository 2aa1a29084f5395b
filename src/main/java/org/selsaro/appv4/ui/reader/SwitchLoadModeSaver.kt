/*
 * Saves the viewer's current page as reading history for the open chapter. It builds a one-entry
 * ChapterReadData, serializes it into sejarahData.chapterRead and inserts the record through the
 * activity's sejarahViewModel.
 */
package org.selsaro.appv4.ui.reader

import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.ChapterReadData
import org.selsaro.appv4.ui.reader.viewer.BaseViewer
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

suspend fun saveChapterRead(
    viewer: BaseViewer,
    activity: ReaderActivity,
    prefs: PreferencesManager,
    mode: Int
) {
    val sejarahData = activity.sejarahData
    // Only store the current page when no reading progress has been saved yet
    if (sejarahData.chapterRead == null || sejarahData.chapterRead!!.isEmpty()) {
        sejarahData.pagePosition = viewer.getPageLastPosition()

        // Throws if chapterText is null. The list holds one ChapterRead with the chapter text, the
        // last page index and the page count, for example index 4 with total 20.
        val chapterText: String = sejarahData.chapterText!!
        val pageIndex = viewer.getPageLastPosition()
        val totalPage = viewer.getPageCount()
        val chapterReadData = ChapterReadData(
            listOf(ChapterRead(chapterText, pageIndex, totalPage))
        )

        sejarahData.chapterRead = Utility.penandaBacaHelperToString(chapterReadData)

        activity.sejarahViewModel.insert(sejarahData)
    }
}

/*
 * Seeds the activity's history entry with reading progress when it has no chapter-read record yet:
 * it takes the viewer's last page position, serialises a single chapter record into a string, and
 * inserts the entry through the view model.
 */
package org.selsaro.appv4.ui.reader

import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.ChapterReadData
import org.selsaro.appv4.ui.reader.viewer.BaseViewer
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

suspend fun ReaderActivity.saveAdaptedChapterRead(
    viewer: BaseViewer,
    prefs: PreferencesManager
) {
    // A non-empty record is never overwritten here.
    if(sejarahData.chapterRead.isNullOrEmpty()) {
        sejarahData.pagePosition = viewer.getPageLastPosition()
        sejarahData.chapterRead =
            Utility.penandaBacaHelperToString(
                ChapterReadData(
                    listOf(
                        ChapterRead(
                            sejarahData.chapterText!!,
                            viewer.getPageLastPosition(),
                            viewer.getPageCount()
                        )
                    )
                )
            )
        sejarahViewModel.insert(sejarahData)
    }
}

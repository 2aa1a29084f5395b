/*
 * Bundles a chapter's title, type, previous, current and next links, overview, id and page count
 * with a flag that confirmNextChapter sets once.
 */
package org.selsaro.appv4.ui.reader.viewer.webtoon

import org.selsaro.appv4.database.model.TextLink
import org.selsaro.appv4.ui.reader.ChapterOverviewResponse

data class FooterData(
    val judul: String?,
    val tipe: String?,
    val prev: TextLink?,
    val current: TextLink?,
    val next: TextLink?,

    val data: ChapterOverviewResponse?,
    val chapterId: Int?,
    val pageCount: Int?,

    /**
     * Penanda bahwa next chapter sudah dimuat kedalam dataset
     */
    var isNextChapterLoaded: Boolean = false
){
    /**
     * Only ever sets the flag to true and never clears it; since the flag is a constructor var,
     * setting it changes equals and hashCode.
     */
    fun confirmNextChapter(){
        isNextChapterLoaded = true;
    }
}

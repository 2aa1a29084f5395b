package org.selsaro.appv4.ui.reader

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.selsaro.appv4.database.download.DownloadData

// Orders downloads by the first match of the pattern in their chapter text; no match sorts as null.
class ChapterNumberComparator<T>(private val pattern: Regex) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A missing chapter text is matched against "0", and compareValues orders a null result
        // before any number.
        val patternA = pattern.find((a as DownloadData).chapterText?:"0")?.value?.toInt()
        val patternB = pattern.find((b as DownloadData).chapterText?:"0")?.value?.toInt()
        return compareValues(patternA, patternB)
    }
}

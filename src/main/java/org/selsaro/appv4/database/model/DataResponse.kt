package org.selsaro.appv4.database.model

import org.selsaro.appv4.ui.reader.ReaderResponse

/**
 * The reader source of a chapter: data is the encrypted reader JSON, komoot the same in the plain
 * form Utility.jsonToSelsaro reads, offline a reader response kept with a download.
 */
data class DataResponse(
    val data: String?,
    val komoot: List<String>?,
    val offline: List<Offline>?
) {
    data class Offline(
        val komoot: ReaderResponse?
    )
}

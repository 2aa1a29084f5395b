/*
 * Stores the reader response built from dataResponse, then switches to the main dispatcher to stop
 * progress and signal that the response arrived.
 */
package org.selsaro.appv4.ui.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.selsaro.appv4.database.model.DataResponse

suspend fun ReaderActivity.loadReaderResponse(dataResponse: DataResponse) {
    mReaderResponse = obtainReaderResponse(dataResponse)
    withContext(Dispatchers.Main) {
        onStopProgress()
        onReaderResponded()
    }
}

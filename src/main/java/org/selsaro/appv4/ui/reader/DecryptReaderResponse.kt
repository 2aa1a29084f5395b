/*
 * Decrypts the response's data field and parses the resulting JSON into a ReaderResponse,
 * returning null if either step throws.
 */
package org.selsaro.appv4.ui.reader

import com.google.gson.Gson
import org.selsaro.appv4.database.model.DataResponse
import org.selsaro.appv4.utils.SecurityUtil

suspend fun decryptReaderResponse(dataResponse: DataResponse):ReaderResponse?{
    var response:ReaderResponse? = null
    try {
        // A null data field throws here and is caught below, so the result stays null.
        val decrypted = SecurityUtil().decrypt(dataResponse.data!!)
        response = Gson().fromJson(decrypted, ReaderResponse::class.java)
    } catch (e: Exception) {
    }
    return response
}

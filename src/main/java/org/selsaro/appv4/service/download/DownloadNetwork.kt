/*
 * Performs blocking HTTP calls through one shared OkHttp client, which runs MainApp.serverRedirect
 * as an application interceptor and Stetho as a network interceptor. Reader fetches parse a JSON
 * body into DataResponse and return only its data field. Image fetches return the open Response to
 * the caller.
 */
package org.selsaro.appv4.service.download

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.selsaro.appv4.database.model.DataResponse
import org.selsaro.appv4.ui.home.MainApp
import java.io.IOException

object DownloadNetwork {
    private val client : OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(MainApp.serverRedirect)
        .addNetworkInterceptor(StethoInterceptor())
        .build()

    private fun headersBuilder(): Headers.Builder = Headers.Builder().apply {
        add("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64)")
    }

    private fun getRequests(url : String) : Request {
        return Request.Builder()
            .url(url)
            .addHeader("User-Agent","Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 ")
            .build()
    }

    /**
     * Image requests send a different User-Agent from the one getRequests uses for reader
     * requests.
     */
    private fun imageRequest(imageUrl : String) : Request {
        return Request.Builder()
            .url(imageUrl)
            .headers(headersBuilder().build())
            .build()
    }

    /**
     * Returns null on an IOException, a non-2xx status or a JsonSyntaxException, because each of
     * these is caught and dataResponse keeps its initial null.
     */
    fun fetchReaderSource(readerLink : String) : String? {
        var dataResponse : String? = null
        var response : Response? = null
        try {
            response = client.newCall(getRequests(readerLink)).execute()

            if(response.isSuccessful) {
                try {
                    val gson = Gson()
                    dataResponse = gson.fromJson(response.body?.string(), DataResponse::class.java)?.data
                } catch (e : JsonSyntaxException) {}
            }
        } catch (e : IOException) {
        } finally {
            // Closing in finally releases the connection on every path, and the body has already
            // been read by then.
            response?.close()
        }
        return dataResponse
    }

    /**
     * The caller owns the returned Response and must close it.
     */
    @Throws(IOException::class)
    fun fetchStraightImage(imageUrl : String) : Response {
        return client.newCall(imageRequest(imageUrl)).execute()
    }
}

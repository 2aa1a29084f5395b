/*
 * Loads a comic listing for the daftar screen. After a connectivity check it fetches one JSON
 * object from sourceUrl and turns every array-valued key into a list of KomikLess parsed by Gson.
 * It then hands the keyed map, together with the caller's positionFilter, to the view. Offline
 * calls and request failures go to separate view callbacks, and a cancelled request reports
 * nothing.
 */
package org.selsaro.appv4.ui.daftar

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import org.selsaro.appv4.database.model.KomikLess
import org.selsaro.appv4.utils.NetworkUtil

class DaftarKomikPresenter(
    private val context: Context,
    private val mainView: DaftarKomikView.MainView,
) : DaftarKomikView.MainPresenter {

    /**
     * positionFilter is not read here; it is passed through unchanged so the view knows which
     * filter the result belongs to.
     */
    override fun getListKomik(sourceUrl: String, positionFilter: Int) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartProgress()
            AndroidNetworking.get(sourceUrl)
                .setPriority(Priority.HIGH)
                .setTag("fan.get.komik.list")
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // LinkedHashMap keeps the keys in the order the response iterator yields
                        // them.
                        val allKomik: MutableMap<String, List<KomikLess>> = LinkedHashMap()
                        val keys = response.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // If the value is not an array, or any element is not an object, the
                            // JSONException drops this whole key, including items already parsed,
                            // and the loop moves on.
                            try {
                                val array = response.getJSONArray(key)
                                val komikList = ArrayList<KomikLess>()
                                for (i in 0 until array.length()) {
                                    val `object` = array.getJSONObject(i)
                                    val gson = Gson()
                                    val komikLess = gson.fromJson(`object`.toString(), KomikLess::class.java)
                                    komikLess?.let { komikList.add(it) }
                                }
                                allKomik[key] = komikList
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        mainView.onListKomikLoaded(allKomik, positionFilter)
                    }

                    override fun onError(anError: ANError) {
                        // Cancellation is detected by the library's error detail string and
                        // silenced, so a cancelled request does not show as a failure.
                        if (anError.errorDetail != "requestCancelledError") {
                            mainView.onFailedGetListKomik(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }
}

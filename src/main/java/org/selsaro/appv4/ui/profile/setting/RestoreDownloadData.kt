/*
 * Restores download records from an encrypted backup string: SecurityUtil decrypts it, Gson parses
 * the JSON as a list of DownloadData, and downloadVM swaps the stored rows for that list. Each
 * outcome closes the loading dialog and shows a toast through runOnUiThread, so the caller can run
 * this off the main thread.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.utils.SecurityUtil

internal fun SettingActivity.restoreDownloadData(data: String){
    try {
        val json = SecurityUtil().decrypt(data)
        val type = object : TypeToken<List<DownloadData?>?>() {}.type
        val listData: List<DownloadData>? = Gson().fromJson(json, type)
        // A null parse result or an empty list stops here without calling clearThenInsert.
        if (listData.isNullOrEmpty()) {
            runOnUiThread {
                loading.dismiss()
                Toast.makeText(this, "Gagal tidak ada data unduhan", Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            // The smart cast from isNullOrEmpty makes listData non-null here, and the spread turns
            // it into the vararg argument.
            downloadVM.clearThenInsert(*listData.toTypedArray())
            runOnUiThread {
                loading.dismiss()
                Toast.makeText(
                    this,
                    "Berhasil me-restore ${listData.size} data unduhan",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    } catch (e: java.lang.Exception) {
        // Any exception thrown in the try block, whether from decrypt, fromJson or
        // clearThenInsert, ends in this failure toast.
        runOnUiThread {
            loading.dismiss()
            Toast.makeText(this, "Gagal me-restore data unduhan", Toast.LENGTH_LONG)
                .show()
        }
    }
}

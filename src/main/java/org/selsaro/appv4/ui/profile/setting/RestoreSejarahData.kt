/*
 * Restores history records from an encrypted backup string: the text is decrypted with
 * SecurityUtil, parsed by Gson into SejarahData items, and handed to sejarahVM to replace what is
 * stored. All three outcomes dismiss the loading dialog and toast on the UI thread.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.utils.SecurityUtil

internal fun SettingActivity.restoreSejarahData(data: String){
    try {
        val json = SecurityUtil().decrypt(data)
        val type = object : TypeToken<List<SejarahData?>?>() {}.type
        val listData: List<SejarahData>? = Gson().fromJson(json, type)
        // When nothing is parsed or the list is empty, sejarahVM is never touched.
        if (listData.isNullOrEmpty()) {
            runOnUiThread {
                loading.dismiss()
                Toast.makeText(this, "Gagal tidak ada data sejarah", Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            // Reached only with a non-empty list, which is spread into the vararg call.
            sejarahVM.clearThenInsert(*listData.toTypedArray())
            runOnUiThread {
                loading.dismiss()
                Toast.makeText(
                    this,
                    "Berhasil me-restore ${listData.size} data sejarah",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    } catch (e: java.lang.Exception) {
        // Any exception in the try block, including bad ciphertext or malformed JSON, shows this
        // message.
        runOnUiThread {
            loading.dismiss()
            Toast.makeText(this, "Gagal me-restore data sejarah", Toast.LENGTH_LONG)
                .show()
        }
    }
}

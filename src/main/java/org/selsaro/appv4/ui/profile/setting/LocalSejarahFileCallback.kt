/*
 * Restores sejarah data from a picked file. It shows loading on the UI thread, reads the file's
 * lines and hands the joined text to the activity's handleOnRestoreSejarah. A read exception or a
 * null UniFile ends in the failure runnable, which hides the loading dialog and shows a toast.
 */
package org.selsaro.appv4.ui.profile.setting

import com.afollestad.materialdialogs.MaterialDialog
import com.hippo.unifile.UniFile
import java.io.File

class LocalSejarahFileCallback(
    val activity: SettingActivity,
    val initialFolder: File,
    val myFilter: (File) -> Boolean
) : ((MaterialDialog, File) -> Unit) {
    override fun invoke(dialog: MaterialDialog, selectedFile: File) {
        activity.runOnUiThread(LocalSejarahShowLoadingRunnable(this))
        val uniFile = UniFile.fromFile(selectedFile)
        if (uniFile != null)
        {
            val contentInString = try {
                // Lines are joined with ", ", so "x" and "y" become "x, y".
                selectedFile.bufferedReader().useLines { it.toList().joinToString() }
            } catch (e: Exception) {
                // Any read exception becomes null, which selects the failure path below.
                null
            }
            if (contentInString != null) {
                activity.handleOnRestoreSejarah(contentInString)
            } else {
                activity.runOnUiThread(LocalSejarahFailedRunnable(this))
            }
        } else {
            activity.runOnUiThread(LocalSejarahFailedRunnable(this))
        }
    }

}

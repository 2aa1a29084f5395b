/*
 * Posted to the UI thread when a folder move throws: refreshes the folder text, hides loading and
 * shows the exception message.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast

internal class DownloadFolderMoveErrorRunnable(private val activity: SettingActivity, private val e: Exception) : Runnable {
    override fun run() {
        activity.setTextDownloadFolder()
        activity.loading.dismiss()
        Toast.makeText(activity, "Error : ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/*
 * Refreshes the download folder text and confirms with a toast, leaving the loading dialog
 * untouched.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast

internal class DownloadFolderMovedRunnable(private val activity: SettingActivity) : Runnable {
    override fun run() {
        activity.setTextDownloadFolder()
        Toast.makeText(activity, "Berhasil dipindah", Toast.LENGTH_SHORT).show()
    }
}

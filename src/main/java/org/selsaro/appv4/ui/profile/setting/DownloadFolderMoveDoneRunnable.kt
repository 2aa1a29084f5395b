/*
 * Posted to the UI thread after a successful move: refreshes the folder text, hides loading and
 * confirms with a toast.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast

internal class DownloadFolderMoveDoneRunnable(private val activity: SettingActivity) : Runnable {
    override fun run() {
        activity.setTextDownloadFolder()
        activity.loading.dismiss()
        Toast.makeText(activity, "Berhasil dipindah", Toast.LENGTH_SHORT).show()
    }
}

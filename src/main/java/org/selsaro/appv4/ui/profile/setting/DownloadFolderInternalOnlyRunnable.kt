/*
 * Runnable that shows a short toast on the settings screen saying custom folders work only on
 * internal storage.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast

internal class DownloadFolderInternalOnlyRunnable(private val activity: SettingActivity) : Runnable {
    override fun run() {
        Toast.makeText(
            activity,
            "Kostum folder hanya didukung pada penyimpanan internal",
            Toast.LENGTH_SHORT
        ).show()
    }
}

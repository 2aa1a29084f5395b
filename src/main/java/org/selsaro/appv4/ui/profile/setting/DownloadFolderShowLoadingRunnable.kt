/*
 * Runnable that shows the settings screen's loading dialog.
 */
package org.selsaro.appv4.ui.profile.setting

internal class DownloadFolderShowLoadingRunnable(private val activity: SettingActivity) : Runnable {
    override fun run() {
        activity.loading.show()
    }
}

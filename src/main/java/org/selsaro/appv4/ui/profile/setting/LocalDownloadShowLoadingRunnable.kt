/*
 * Shows the activity's loading dialog; it is posted to the UI thread before a download file is
 * read.
 */
package org.selsaro.appv4.ui.profile.setting

class LocalDownloadShowLoadingRunnable(val chooser: LocalDownloadFileCallback): Runnable {
    override fun run() {
        chooser.activity.loading.show()
    }

}

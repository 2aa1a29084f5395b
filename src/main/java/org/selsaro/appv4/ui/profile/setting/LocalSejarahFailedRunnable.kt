/*
 * Runs on the UI thread when a sejarah restore fails: it hides the loading dialog and shows a long
 * error toast.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast

class LocalSejarahFailedRunnable(val chooser: LocalSejarahFileCallback): Runnable {
    override fun run() {
        chooser.activity.loading.dismiss()
        Toast.makeText(chooser.activity, "Gagal me-restore data sejarah", Toast.LENGTH_LONG).show()
    }

}

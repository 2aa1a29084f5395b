/*
 * Opens the reader-mode chooser dialog on the UI thread each time the view is clicked.
 */
package org.selsaro.appv4.ui.reader

import android.view.View

class ReaderModeClickListener(private val activity: ReaderActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.runOnUiThread {
            activity.showDialogChooserReaderMode()
        }
    }
}

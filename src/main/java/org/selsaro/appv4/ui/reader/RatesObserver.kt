/*
 * Shows the rates dialog on the UI thread, but only when the value is false; true and null do
 * nothing.
 */
package org.selsaro.appv4.ui.reader

import androidx.lifecycle.Observer

class RatesObserver(private val activity: ReaderActivity) : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        if (t == false) {
            activity.runOnUiThread {
                activity.showDialogRates()
            }
        }
    }
}

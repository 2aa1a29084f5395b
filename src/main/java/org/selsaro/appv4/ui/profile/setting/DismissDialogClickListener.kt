/*
 * Shared dialog button handler that only dismisses the dialog, whichever button was pressed.
 */
package org.selsaro.appv4.ui.profile.setting

import android.content.DialogInterface

internal object DismissDialogClickListener : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}

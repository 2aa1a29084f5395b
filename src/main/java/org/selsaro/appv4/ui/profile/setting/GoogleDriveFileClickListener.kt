/*
 * Dismisses the Drive file list and, for a valid position, shows loading and starts reading the
 * chosen file through the activity's Drive helper. The result is routed to the success and failure
 * listeners, which reach the activity through this listener.
 */
package org.selsaro.appv4.ui.profile.setting

import android.content.DialogInterface
import com.google.api.services.drive.model.FileList

class GoogleDriveFileClickListener(val activity: SettingActivity, val fileList: FileList):
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, position: Int) {
        dialog.dismiss()
        // getOrNull turns an out-of-range position into null, so nothing is read.
        val selectedFile = fileList.files.getOrNull(position)
        selectedFile?.let {
            activity.loading.show()

            activity.mDriveServiceHelper?.readFile(selectedFile.id)
                ?.addOnSuccessListener(GoogleDriveFileSuccessListener(this))
                ?.addOnFailureListener(GoogleDriveFileFailureListener(this))
        }
    }
}

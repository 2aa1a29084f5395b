/*
 * Takes a Drive file-list result, picks a folder to write into, and passes that folder's id to the
 * settings screen so it can create the file. The first listed entry is reused. If the list is
 * empty, a new folder named after the app is created first.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast
import com.google.android.gms.tasks.OnSuccessListener
import com.google.api.services.drive.model.FileList
import org.selsaro.appv4.R
import org.selsaro.appv4.utils.DriveServiceHelper

internal class DriveFileListSuccessListener<TResult>(private val driveServiceHelper: DriveServiceHelper, private val activity: SettingActivity) :
    OnSuccessListener<FileList> {
    override fun onSuccess(list: FileList) {
        val optionalFile = list.files.getOrNull(0)
        optionalFile?.let { nnFile ->
            val folderId = nnFile.id
            activity.createFileAndContentSejarah(driveServiceHelper, folderId)
        } ?: run {
            driveServiceHelper.createFolder(null, activity.getString(R.string.app_name))
                .addOnSuccessListener { folderId ->
                    activity.createFileAndContentSejarah(driveServiceHelper, folderId)
                }
                .addOnFailureListener {
                    activity.loading.dismiss()
                    Toast.makeText(activity, "Error creating folder ${it.message}", Toast.LENGTH_LONG).show()
                }
        }

    }
}

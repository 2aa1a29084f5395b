/*
 * Handles the result of a Drive file query for the history backup. If the query found a file, the
 * first one is overwritten with contentjson through saveFile. Otherwise a new file is made inside
 * folderId through createFile, with the same name "Sejarah-tetap". Either way, success and failure
 * both close the activity's loading dialog and show a toast.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast
import com.google.android.gms.tasks.OnSuccessListener
import com.google.api.services.drive.model.FileList
import org.selsaro.appv4.utils.DriveServiceHelper

class SejarahFileQueryListener(private val activity: SettingActivity, private val driveServiceHelper: DriveServiceHelper, private val contentjson:String, private val folderId:String)
    : OnSuccessListener<FileList> {
    override fun onSuccess(result: FileList) {
        // getOrNull(0) gives null on an empty list, which sends control to createFile. When
        // several files match, only the first one is rewritten.
        val googleFile = result.files.getOrNull(0)

        if (googleFile != null) {
            driveServiceHelper.saveFile(googleFile.id, "Sejarah-tetap", contentjson, true)
                .addOnSuccessListener {
                    activity.loading.dismiss()
                    // The count is read from activity.mListSejarahData when the save finishes, not
                    // from contentjson, and a null list prints as "null".
                    Toast.makeText(activity, "Berhasil menyimpan ${activity.mListSejarahData?.size} data sejarah tetap", Toast.LENGTH_LONG).show()
                }
                .addOnFailureListener { exception: Exception ->
                    activity.loading.dismiss()
                    Toast.makeText(activity, "Error creating file ${exception.message}", Toast.LENGTH_LONG).show()
                }
        } else {
            // No existing file was found, so one is created under folderId.
            driveServiceHelper.createFile(folderId, "Sejarah-tetap",
                contentjson, true)
                .addOnSuccessListener {
                    activity.loading.dismiss()
                    Toast.makeText(activity, "Berhasil menyimpan ${activity.mListSejarahData?.size} data sejarah tetap", Toast.LENGTH_LONG).show()
                }
                .addOnFailureListener { exception: Exception ->
                    activity.loading.dismiss()
                    Toast.makeText(activity, "Error creating file ${exception.message}", Toast.LENGTH_LONG).show()
                }
        }
    }
}

/*
 * Moves the contents of one download folder into another on the IO dispatcher, then saves the new
 * location in preferences and reports back through UI-thread runnables.
 */
package org.selsaro.appv4.ui.profile.setting

import android.net.Uri
import android.widget.Toast
import com.hippo.unifile.UniFile
import java.io.File
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.UniFileUtils

internal class MoveDownloadFolderJob(private val activity: SettingActivity, private val fromFolder: File, private val destFolder: File, private val pref: PreferencesManager) {

    suspend fun moveFiles() {
        withContext(Dispatchers.IO) {
            try {
                //Move To Destination
                fromFolder.listFiles()?.forEach { file ->
                    FileUtils.copyToDirectory(file, destFolder)
                    if (file.isDirectory) file.deleteRecursively()
                    if (file.isFile) file.delete()

                }

                //Hide the folder from media scanners
                UniFileUtils.getOrCreateFile(UniFile.fromFile(destFolder), ".nomedia")
                pref.downloadFolder = Uri.fromFile(destFolder).toString()
                activity.runOnUiThread(DownloadFolderMoveDoneRunnable(activity))
            } catch (e: Exception) {
                e.printStackTrace()
                // On any exception, the preference falls back to Selsaro/downloads under the app's
                // external files directory.
                pref.downloadFolder =
                    Uri.fromFile(
                        File(
                            activity.getExternalFilesDir(null)?.absolutePath + File.separator + "Selsaro",
                            "downloads"
                        )
                    ).toString()
                activity.runOnUiThread(DownloadFolderMoveErrorRunnable(activity, e))
            }
        }
    }

}

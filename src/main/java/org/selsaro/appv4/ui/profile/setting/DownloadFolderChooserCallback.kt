/*
 * Handles the folder picked in a chooser dialog. It refuses folders on removable storage;
 * otherwise it moves the current download folder under the chosen one and saves the new file URI
 * in the preferences. When the current folder does not exist, only the preference is repointed.
 * When the move throws, the preference falls back to Selsaro/downloads under the app's external
 * files directory. Every outcome is reported through SettingActivity dialogs run on the UI thread.
 */
package org.selsaro.appv4.ui.profile.setting

import android.net.Uri
import android.os.Environment
import androidx.core.net.toFile
import com.afollestad.materialdialogs.MaterialDialog
import com.hippo.unifile.UniFile
import java.io.File
import org.apache.commons.io.FileUtils
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.UniFileUtils

class DownloadFolderChooserCallback(val activity: SettingActivity, val pref: PreferencesManager): ((MaterialDialog, File) -> Unit)
{
    override fun invoke(dialog: MaterialDialog, selectedFolder: File)
    {
        // If the removability check throws, for example for a path that is on no known storage
        // device, the folder is treated as removable and refused.
        val isSdRemovable = try {
            Environment.isExternalStorageRemovable(selectedFolder)
        } catch (e: Exception) {
            true
        }

//        folder di penyimpanan yang bisa dilepas (MicroSD/Sdcard) ditolak
        if (isSdRemovable) {
            activity.runOnUiThread {
                activity.showWarningDialog(null,
                    "Harap pilih folder selain EXTERNAL STORAGE (alias MicroSD/Sdcard)",
                    "Pilih Ulang",
                    Runnable {
                        activity.requestStoragePermissions()
                    },
                    "Batalkan"
                )
            }
            return
        }

        val currentFile = Uri.parse(pref.downloadFolder)
        val currentUniFile = currentFile.toFile()
        val newFile = File(selectedFolder, currentUniFile.name)

        if (!currentUniFile.exists()) {
            pref.downloadFolder = Uri.fromFile(newFile).toString()

            activity.runOnUiThread {
                activity.showWarningDialog(null,
                    "Pilihan folder unduhan berhasil disimpan.\nSilahkan Buka Scan ulang komik di menu Koleksi.",
                    ok = "Okey"
                )
            }
            return
        }

        activity.runOnUiThread(DownloadFolderShowLoadingRunnable(activity))

        try {
            // With createDestDir false, this throws when selectedFolder is missing or already
            // holds a folder of that name; either case ends in the fallback below.
            FileUtils.moveDirectoryToDirectory(currentUniFile, selectedFolder, false)

            val newUniFolder = UniFile.fromFile(newFile)
            // Makes sure a .nomedia marker exists inside the moved folder, which keeps media
            // scanners from indexing it.
            UniFileUtils.getOrCreateFile(newUniFolder, ".nomedia")

            pref.downloadFolder = Uri.fromFile(newFile).toString()

            activity.runOnUiThread {
                activity.loading.dismiss()

                activity.showWarningDialog(null,
                    "Folder unduhan berhasil dipindahkan ke ${Uri.fromFile(newFile).path}.\n\nSilahkan Scan ulang komik di menu Koleksi.",
                    ok = "Okey"
                )
            }

        } catch (e: Exception) {

            e.printStackTrace()

            pref.downloadFolder = Uri.fromFile(
                File(
                    activity.getExternalFilesDir(null)?.absolutePath + File.separator + "Selsaro",
                    "downloads"
                )
            )
                .toString()

            activity.runOnUiThread {
                activity.loading.dismiss()

                activity.showWarningDialog(
                    "Perubahan folder unduhan gagal",
                    "Aplikasi sudah menggunakan default folder unduhan. ${e.message.toString()}.\n\nSilahkan Scan ulang komik di menu Koleksi."
                )
            }
        }
    }
}

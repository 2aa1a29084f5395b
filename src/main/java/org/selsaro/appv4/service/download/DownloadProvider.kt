/*
 * Maps each download onto a folder tree of sanitized comic name, then sanitized chapter text,
 * under a root given as a URI string, with a .nomedia file placed in the root. Creation, reading
 * and deletion all derive the same names, so they resolve to the same chapter folder. Worker
 * bookkeeping is kept as a list in PreferencesManager, and WorkManager jobs are started only when
 * no stored worker is marked running.
 */
package org.selsaro.appv4.service.download

import android.content.Context
import android.net.Uri
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.hippo.unifile.UniFile
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.ui.home.MainApp
import org.selsaro.appv4.utils.DiskUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.getOrCreateFile
import org.selsaro.appv4.utils.getOrCreateSubDirectory

object DownloadProvider {

    private const val NO_MEDIA = ".nomedia"

    private fun createNoMedia(root : UniFile) {
        root.getOrCreateFile(NO_MEDIA)
    }

    /**
     * Returns null on any exception, including a null chapterText hitting the !! assertion.
     */
    fun setupDirectory(root : UniFile, downloadData : DownloadData) : UniFile? {
        return try {
            createNoMedia(root)
            root.getOrCreateSubDirectory(getKomikDirName(downloadData)).getOrCreateSubDirectory(
                DiskUtil.buildValidFilename(
                    downloadData.chapterText!!
                )
            )
        } catch (e : Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Keeps only files whose MIME type contains "image" and sorts them by name as plain strings.
     * Returns an empty list if either folder is missing.
     */
    fun buildReaderFromFile(
        rootDirectory: String,
        downloadData: DownloadData
    ) : List<UniFile> {
        return findChapterDir(getUniFileDirectory(rootDirectory), downloadData)?.listFiles()?.filter {
            it.type?.contains("image")?: false
        }?.sortedBy {
            it.name
        }.orEmpty()
    }

    fun deleteChapterDirectory(rootDirectory: String, downloadData: DownloadData) {
        findChapterDir(getUniFileDirectory(rootDirectory), downloadData)?.delete()
    }

    private fun getUniFileDirectory(rootDirectory : String) = UniFile.fromUri(MainApp.instance, Uri.parse(rootDirectory))
    private fun findKomikDir(root: UniFile, downloadData: DownloadData) = root.findFile(getKomikDirName(downloadData))
    private fun findChapterDir(root : UniFile, downloadData: DownloadData) = findKomikDir(root, downloadData)?.findFile(getChapterDirName(downloadData))

    /**
     * A null name or chapterText falls back to an empty string before sanitizing.
     */
    private fun getKomikDirName(downloadData: DownloadData) = DiskUtil.buildValidFilename(downloadData.name ?: "")
    private fun getChapterDirName(downloadData: DownloadData) = DiskUtil.buildValidFilename(downloadData.chapterText ?: "")

    fun getCurrentlyListWorker(context: Context) = PreferencesManager.init(context).downloadWorkers

    fun setCurrentlyListWorker(context: Context, workerList: List<DownloadWorker>) {
        PreferencesManager.init(context).downloadWorkers = workerList
    }

    @Synchronized
    fun setWorker(listWorkId : List<Long>, context: Context) {
        val currentWorkerList = getCurrentlyListWorker(context).toMutableList()
        // If a batch is already running, the new IDs are only appended as not running, and nothing
        // is enqueued.
        if(currentWorkerList.any { it.isRunning }) {
            val downloadWorkers = listWorkId.map { DownloadWorker(it) }
            currentWorkerList.addAll(downloadWorkers)
            setCurrentlyListWorker(context, currentWorkerList)
        } else if(listWorkId.isNotEmpty()) {
            val downloadThread = PreferencesManager.init(context).downloadThread
            // Example: with downloadThread 3 and five IDs, the first three are stored as running
            // and the last two as waiting.
            val downloadWorkers = listWorkId.mapIndexed { index, id -> DownloadWorker(id, index < downloadThread) }
            currentWorkerList.addAll(downloadWorkers)
            setCurrentlyListWorker(context, currentWorkerList)
            // This caps the enqueued jobs at downloadThread. A shorter list is enqueued whole.
            val listWorkerRequest = if (listWorkId.size > downloadThread) listWorkId.take(downloadThread) else listWorkId
            val listOtwr = listWorkerRequest.map{
                // Each job receives its ID under "work_download_data" and is tagged with the ID's
                // string form.
                OneTimeWorkRequestBuilder<DownloadRequestWorker>()
                    .setInputData(
                        workDataOf(
                            "work_download_data" to it,
                        )
                    )
                    .addTag(it.toString())
                    .build()
            }
            WorkManager.getInstance(context).enqueue(listOtwr)
        }
    }
}

/*
 * Downloads the images of one queued chapter as a WorkManager coroutine job, then starts further
 * queued jobs. doWork loads the DownloadData row named by its input id. It takes the image URLs
 * either from the list stored on that row or from an encrypted reader page that unlock decrypts,
 * then saves each image with getOrDownloadImage, writing progress and a numeric state back to the
 * row after every step. Each failing or completing path calls suspendWorker before
 * doingWhenAnyTaskReady; both lock on DownloadProvider, so the finished entry leaves the shared
 * worker list before free slots are counted and new requests are enqueued. Progress, failure and
 * completion notifications share one channel and use the download id as the notification id.
 */
package org.selsaro.appv4.service.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.hippo.unifile.UniFile
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.SocketTimeoutException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Response
import okio.BufferedSource
import okio.buffer
import okio.sink
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.download.DownloadDao
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.home.MainApp
import org.selsaro.appv4.ui.reader.ReaderResponse
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

/**
 * One instance handles exactly one download row; the row id arrives as the long input
 * "work_download_data", which doingWhenAnyTaskReady puts on each request it builds.
 */
class DownloadRequestWorker(val context: Context, workerParameters: WorkerParameters): CoroutineWorker(context, workerParameters) {

    companion object {
        /**
         * Used both to create the channel and to build every notification, so the two must stay
         * equal or notifications on Android O and later have no valid channel.
         */
        const val ADMIN_CHANNEL_ID = "admin_channel"
    }

    /**
     * Every state and progress change goes through updateDirect on this DAO, so the stored row
     * always reflects the last finished step.
     */
    private var downloadDao : DownloadDao
    private val notificationManager : NotificationManager

    init {
        // Set here so the fields can be used from doWork and from the helper methods without null
        // checks.
        downloadDao = AppDatabase.getInstance(applicationContext).downloadDao()
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }


    /**
     * Always returns success, whether the chapter completed, failed or was stopped; the outcome is
     * recorded only in the row's state, and a CancellationException is rethrown instead.
     */
    override suspend fun doWork(): Result {

        // Creates the channel on Android O and later, where NotificationChannel exists and
        // notifications need a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels(notificationManager)
        }

        // Download the images of the queued chapter.
        val downloadId = inputData.getLong("work_download_data", -1)
        // A missing row, including the default id -1, ends the job without touching the worker
        // list.
        val data = downloadDao.getById(downloadId) ?: return Result.success()

        try {

            // Stays null when the reader page cannot be fetched or yields no dataimg, which leads
            // to the failure branch below.
            var imageList : List<String>? = null //final real image for download

            // A stored list from an earlier run is reused, so a resumed download does not fetch
            // the reader page again.
            if(!data.imageList.isNullOrEmpty()){
                imageList = Utility.imageListToList(data.imageList ?: "")
            } else {

                val encryptedPage = withContext(Dispatchers.IO) {
                    // A null readerLink is passed on as an empty string rather than skipping the
                    // request.
                    DownloadNetwork.fetchReaderSource(data.readerLink ?: "")
                }

                if (encryptedPage != null) {
                    // a page that cannot be decrypted or parsed leaves the list empty
                    val encryptResponse = try {
                        val readerResponse = withContext(Dispatchers.IO) { unlock(encryptedPage) }
                        Gson().fromJson(readerResponse, ReaderResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    if(encryptResponse?.dataimg != null)
                        imageList = encryptResponse.dataimg
                }
            }

            // Stopping before any file is written stores state 1 and does not release the worker
            // slot.
            if (isStopped) {
                data.state = 1
                downloadDao.updateDirect(data)
                return Result.success()
            }

            val directory = DownloadProvider.setupDirectory(rootDirectory(), data)

            // Failure here records state 5 without changing progress, so the row keeps whatever
            // progress it already had.
            if (imageList.isNullOrEmpty() || (directory == null)) {
                data.state= 5
                downloadDao.updateDirect(data)
                notifyDownloadFailed(data)
                suspendWorker(data.id)
                doingWhenAnyTaskReady(context, data.id.toInt(), data.name )
                return Result.success()
            }

            // The list, its size and state 3 are saved before any image is fetched, so a later run
            // can resume from progress with the same URLs.
            data.imageList = Utility.imageListToString(imageList)
            data.max = imageList.size
            data.state = 3
            downloadDao.updateDirect(data)

            var isCrashImageUsed = false
            var isInnerFinish = false

            // Starts at the saved progress, so pages finished in an earlier run are skipped; if
            // progress already equals the list size the range is empty and the loop body never
            // runs.
            for (imageIndex in data.progress..imageList.lastIndex) {
                data.progress = imageIndex
                // State is computed before this page is fetched; 6 is chosen over 0 only if an
                // earlier page needed the fallback.
                data.state = if (data.isFinish()) (if (isCrashImageUsed)  6 else 0) else 3
                downloadDao.updateDirect(data)

                notifyDownloadProgress(data)

                // Returning here leaves the row at state 3 with the current progress, which is
                // where the next run resumes.
                if (isStopped) {
                    notificationManager.cancel(data.id.toInt())
                    return Result.success()
                }

                // try up to three times, the last attempt uses the fallback image
                var counter = 0
                isInnerFinish = false
                // Example: attempts with counter 0 and 1 use the real URL, and counter 2 uses the
                // fallback; each failed attempt waits one second first, so a page fails for good
                // after three misses.
                while ( (!isInnerFinish) and (counter < 3) ) {

                    if (isStopped) {
                        notificationManager.cancel(data.id.toInt())
                        return Result.success()
                    }

                    // Because counter only advances on failure, counter equal to 2 here means both
                    // real attempts already failed.
                    isInnerFinish = if  (counter  == 2) {
                        val fallback = "https://images.example/assets/images/crash-img.jpg"
                        getOrDownloadImage(imageIndex, fallback, directory)
                    }  else {
                        getOrDownloadImage(imageIndex, imageList[imageIndex], directory)
                    }

                    if (!isInnerFinish){
                        delay(1000)
                        counter += 1
                    }

                }

                if (isInnerFinish){
                    // Success at counter 2 can only come from the fallback image, so the chapter
                    // is later finished with state 6 instead of 0.
                    if  (counter  >= 2)
                        isCrashImageUsed = true
                }
                else { // all attempts failed

                    data.state = 5
                    downloadDao.updateDirect(data)

                    // Removing this entry from the worker list before doingWhenAnyTaskReady frees
                    // its slot for a waiting download.
                    suspendWorker(data.id)
                    notifyDownloadFailed(data)
                    doingWhenAnyTaskReady(context, data.id.toInt(), data.name)

                    // state will mark as fail
                    return Result.success()

                }

            }

            // finalize also when every page was already done before this run
            if (isInnerFinish || data.progress >= imageList.size) {
                // update download data to database
                data.progress = imageList.size
                // Example: 12 pages with one fallback page gives progress 12 and state 6; with no
                // fallback the state is 0.
                data.state = if (isCrashImageUsed) 6 else 0
                downloadDao.updateDirect(data)

                // cancel when finish
                notificationManager.cancel(data.id.toInt())

                // display worker has been finished notification
                notifyCompleteDownload(data)

                // finising job and do anything else
                suspendWorker(data.id)
                doingWhenAnyTaskReady(context, data.id.toInt(), data.name)
            }


        } catch (e: CancellationException) {
            // Rethrown so WorkManager cancellation still stops the coroutine and is not stored as
            // a failed download.
            throw e
        } catch (e: Exception) {
            // Any other error, including an InterruptedIOException rethrown by getOrDownloadImage,
            // marks the row failed and releases its slot.
            e.printStackTrace()
            data.state= 5
            downloadDao.updateDirect(data)
            suspendWorker(data.id)
            notifyDownloadFailed(data)
            doingWhenAnyTaskReady(context, data.id.toInt(), data.name)
        }

        return Result.success()
    }

    /**
     * The download root comes from the user's folder preference and is parsed as a URI, so it may
     * be a document-tree location rather than a plain path.
     */
    private fun rootDirectory(): UniFile {
        // define the root where media is save
        val preferences = PreferencesManager.init(applicationContext)
        val rootDirectory = UniFile.fromUri(MainApp.instance, Uri.parse(preferences.downloadFolder))
        return rootDirectory
    }

    private fun notifyDownloadProgress(data : DownloadData){

        // Example: progress 5 of max 20 gives 25. With max 0 and progress 0 the float division
        // yields NaN, and toInt turns it into 0.
        val progress = ((data.progress.toFloat() / data.max) * 100).toInt()

        // Progress 0 on an unfinished row posts nothing, so the first notification appears once
        // the second page starts.
        if (data.isFinish()){
            val title  = "${progress}% | ${data.name}"
            val text = "${data.chapterText} Berhasil diunduh"
            val  textSub  = "Selesai Cp.${data.chapterText?.replace("chapter", "", true)}"
            notificationManager.notify(data.id.toInt(), notificationBuilder(title, text, textSub, 0, false, false).build())
        }
        else if (data.progress > 0) {
            val title  = "${progress}% | ${data.name}"
            val text = "${data.chapterText} Sedang diunduh"
            val textSub  = "Mengunduh Cp.${data.chapterText?.replace("chapter", "", true)}"
            // The percentage is sent as the progress value out of 100, matching setProgress in
            // notificationBuilder.
            notificationManager.notify(data.id.toInt(), notificationBuilder(title, text, textSub, progress, true, false).build())
        }

    }

    private fun notifyDownloadFailed(data : DownloadData) {
        val progress = ((data.progress.toFloat() / data.max) * 100).toInt()
        val title  = "${progress}% | ${data.name}"
        val text = "${data.chapterText} Gagal diunduh"
        val textSub  = "Gagal Cp.${data.chapterText?.replace("chapter", "", true)}"
        // The bar is disabled; only the title shows how far the download got before failing.
        notificationManager.notify(data.id.toInt(), notificationBuilder(title, text,textSub, 0, false, false).build())
    }

    private fun notifyCompleteDownload(data : DownloadData) {
        val title  = "100% | ${data.name}"
        val text = "${data.chapterText} Berhasil diunduh"
        val textSub  = "Selesai Cp.${data.chapterText?.replace("chapter", "", true)}"
        // Only this call passes finished as true, so completion is the one notification that plays
        // sound and vibrates.
        notificationManager.notify(data.id.toInt(), notificationBuilder(title, text, textSub,0, false, true).build())
    }

    /**
     * Waiting entries are marked as running, up to downloadThread running in all, and saved back
     * before their requests are enqueued. Each request is tagged with its download id.
     */
    private fun doingWhenAnyTaskReady(context: Context, lastNotificationId : Int? = null, lastTaskName : String? = null) = synchronized(DownloadProvider) {

        // The returned items are changed in place below and then written back with
        // setCurrentlyListWorker, all inside the lock so concurrent workers do not claim the same
        // entry.
        val list = DownloadProvider.getCurrentlyListWorker(context)

        val isAnyWorkerReady = list.any{ !it.isRunning }

        if (isAnyWorkerReady)
        {
            //jika tersedia masih slot download
            val threadAmount = PreferencesManager.init(context).downloadThread

            // set all running state
            val worksIdList : MutableList<Long> = mutableListOf()
            //mark worker as running,
            // also showing that work with download id on working on
            for (index in list.count { it.isRunning } until threadAmount) {
                // Example: downloadThread 3 with one entry running gives two iterations, each
                // claiming the first idle entry; with 3 or more already running the range is empty
                // and nothing is enqueued.
                val found = list.indexOfFirst { !it.isRunning }
                if (found >= 0) {
                    list[found].isRunning = true
                    worksIdList.add(list[found].downloadId)
                }
            }

            DownloadProvider.setCurrentlyListWorker(context, list)

            val works = worksIdList.map { downloadId ->

                val data = Data.Builder()
                    .putLong("work_download_data", downloadId)
                    .build()
                val builder  = OneTimeWorkRequestBuilder<DownloadRequestWorker>()
                    .setInputData(data).addTag(downloadId.toString())

                builder.build()

            }

            // list[0] exists here because isAnyWorkerReady needs at least one entry; the previous
            // notification is cancelled only when that entry's row has the same name as the
            // finished task.
            if ( lastNotificationId != null) {
                val downloadData = downloadDao.getById(list[0].downloadId)
                if (downloadData?.name == lastTaskName)
                    try {
                        notificationManager.cancel(lastNotificationId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
            }

            // Enqueuing an empty list is possible when every slot is already taken.
            WorkManager.getInstance(context).enqueue(works)


        }

    }

    private fun suspendWorker(id: Long) = synchronized(DownloadProvider) {

        // Copied to a mutable list so one entry can be removed; an id that is not present leaves
        // the saved list unchanged.
        val list = DownloadProvider.getCurrentlyListWorker(context).toMutableList()
        val foundIndex = list.indexOfFirst { it.downloadId == id }

        if(foundIndex >= 0) list.removeAt(foundIndex)

        DownloadProvider.setCurrentlyListWorker(context, list)
    }


    private fun setupChannels( notificationManager: NotificationManager?) {
        val adminChannelName = "New notification"
        val adminChannelDescription = "Device to device notification"
        val adminChannel : NotificationChannel
        // High importance together with the light and vibration settings applies to every
        // notification this worker posts.
        adminChannel = NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH)
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = Color.RED
        adminChannel.enableVibration(true)
        notificationManager?.createNotificationChannel(adminChannel)
    }

    private fun notificationBuilder(title: String, content: String, subText: String, progress : Int, progressEnable : Boolean, finished : Boolean): NotificationCompat.Builder {

        //notification time
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_DOWNLOAD", "helper")
        // Request code 0 and FLAG_ONE_SHOT are the same for every notification posted here,
        // whatever the download.
        val pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT)

        val notificationBuilder = NotificationCompat.Builder(context, ADMIN_CHANNEL_ID)

        // Android N and later get a different small icon resource than older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            notificationBuilder.setSmallIcon(R.drawable.selsaro_logo_small)
        else notificationBuilder.setSmallIcon(R.drawable.ic_selsaro_logo)

        notificationBuilder.setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(content))
            .setAutoCancel(true)
            .setLights(Color.RED, 1000, 300)
            .setContentIntent(pendingIntent)

        // Every caller passes a prefixed subtext, so this check only matters for other callers.
        if(subText.length > 0 )
            notificationBuilder.setSubText(subText)


        if(progressEnable)
            notificationBuilder.setProgress(100,progress,false)

        if(finished) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE)
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        } else {
            notificationBuilder.setTicker(null)
            // Non-final updates stay silent, so the frequent progress updates do not alert the
            // user each time.
            notificationBuilder.setNotificationSilent()
        }

        return notificationBuilder
    }

    internal fun unlock(encryptedEncoded: String): String {

        // Base64 errors and bad padding surface as exceptions, which doWork turns into an empty
        // image list.
        val  encrypted = Base64.decode(encryptedEncoded,Base64.DEFAULT)

        val iv = "178".toByteArray(charset("UTF-8"))
        // The key is derived with PBKDF2-HMAC-SHA1 over 65536 iterations at 256 bits; the bytes
        // named iv are the PBKDF2 salt, while the cipher uses the separate 16-byte IV below.
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val spec = PBEKeySpec("YOUR_PBKDF2_PASSWORD".toCharArray(), iv, 65536, 256)
        val tmp = factory.generateSecret(spec)
        val secretKey = SecretKeySpec(tmp.encoded, "AES")

        val ivParameterSpec = IvParameterSpec(byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15))

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)
        // Decrypts with AES in CBC mode, strips PKCS5 padding and reads the plaintext as UTF-8
        // JSON for ReaderResponse.
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    /**
     * Returns true when the page is already saved or was just saved; false asks doWork to retry;
     * an interrupted transfer other than a timeout is thrown.
     */
    fun getOrDownloadImage(number: Int, imageUrl: String?, directory: UniFile): Boolean {

        if (imageUrl == null) return false

        // Example: page 7 becomes "007.tmp" and is later renamed to "007.jpg" or similar; past 999
        // the name simply grows to four digits.
        val numberName = String.format("%03d", number) + ".tmp"

        val temporaryImage = directory.findFile(numberName)
        // The leftover temp file must go first, because "007.tmp" also starts with "007." and
        // would otherwise be taken for a finished image.
        temporaryImage?.delete()

        // Any file whose name starts with the padded number and a dot counts as done, whatever its
        // extension, which is how resumed runs skip pages.
        val finalImage = directory.listFiles()?.firstOrNull { it.name!!.startsWith(String.format("%03d", number) + ".") }
        if (finalImage != null) return true

        var response: Response? = null
        val imageFile = directory.createFile(numberName)
        try {
            //fetch

            response = DownloadNetwork.fetchStraightImage(imageUrl)

            // A non-success status returns false, so doWork moves on to the next attempt.
            if (!response!!.isSuccessful) {
                return false
            } else {
                val source = response.body?.source()
                if (source != null) {
                    val outputStream = imageFile.openOutputStream()
                    saveTo(source, outputStream)
                }
            }

            // The extension is chosen after the bytes are written, so sniffing the file's contents
            // can serve as a last resort.
            val imageExtension = getImageExtension(response, imageFile)
            val newFile = numberName.replace(
                ".tmp",
                ".$imageExtension"
            )
            imageFile.renameTo(newFile)

            return true
        } catch (e: SocketTimeoutException) {
            imageFile.delete()
            e.printStackTrace()
            return false
        } catch (e: InterruptedIOException) {
            imageFile.delete()
            throw e
        } catch (e: IOException) {
            imageFile.delete()
            e.printStackTrace()
            return false
        } finally {
            // Closing in finally releases the connection on every path, including the early false
            // return.
            response?.close()
        }
    }

    /**
     * Falls back from the response Content-Type to the content resolver's type for the file, then
     * to ImageUtil's check of the file's contents.
     */
    private fun getImageExtension(response: Response, imageFile: UniFile): String {
        return with(imageFile) {
            val mime = response.body?.contentType()?.let { ct -> "${ct.type}/${ct.subtype}" }
                    ?: context.contentResolver.getType(uri)
                    ?: ImageUtil.findImageType { openInputStream() }?.mime

            // Example: "image/jpeg" maps to "jpg"; "image/svg+xml" maps to "svg", which is outside
            // the allowed set, so "jpg" is used.
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
        }.takeIf { it in listOf("jpg", "png", "gif", "webp") } ?: "jpg"
    }

    /**
     * Both the source and the wrapped output stream are closed by use, even when writing throws.
     */
    private fun saveTo(source: BufferedSource, stream: OutputStream) {
        source.use { input ->
            stream.sink().buffer().use {
                // Copies until the source is exhausted, and the flush pushes buffered bytes out
                // before the sink closes.
                it.writeAll(input)
                it.flush()
            }
        }
    }

}

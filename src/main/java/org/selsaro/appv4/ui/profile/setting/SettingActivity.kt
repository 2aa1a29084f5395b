/*
 * Settings screen that loads stored preferences into switches and value labels, writes user
 * changes back through PreferencesManager, and offers backup and restore of reading history
 * (sejarah) and download data. History goes either to local files under the app's external files
 * dir in Selsaro/backups or to Google Drive. For Drive, a choice dialog first sets
 * driveActionFileWrite and isUpdatingDefaultBackup; requestSignIn then gets an account with the
 * drive.file scope, and handleSignInResult builds a Drive client and branches to save or read.
 * Saving depends on mListSejarahData, which is filled by observing the SejarahViewModel list.
 * Changing the download folder moves existing files in a coroutine and stores the new folder URI.
 */
package org.selsaro.appv4.ui.profile.setting

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.SpannableStringBuilder
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.core.text.bold
import androidx.core.text.color
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.FileList
import kotlin.jvm.internal.Ref
import com.google.gson.Gson
import com.hippo.unifile.UniFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_setting.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.selsaro.appv4.R
import org.selsaro.appv4.database.download.DownloadViewModel
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.database.sejarah.SejarahViewModel
import org.selsaro.appv4.service.download.DownloadProvider
import org.selsaro.appv4.ui.home.MainApp
import org.selsaro.appv4.utils.DriveServiceHelper
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.SecurityUtil
import org.selsaro.appv4.utils.UniFileUtils
import org.selsaro.appv4.utils.Utility

/**
 * Listener and callback objects created here are handed this activity, and the public members
 * below are the ones such objects can call back into.
 */
class SettingActivity : AppCompatActivity() {

    /**
     * Checked by every switch listener below. It is cleared in onCreate before any of those
     * listeners is attached.
     */
    private var isFirstCreate = true
    /**
     * True only after the "file tetap" option is picked. It makes createFileAndContentSejarah look
     * up and reuse the fixed "Sejarah-tetap" file instead of creating a new dated file.
     */
    private var isUpdatingDefaultBackup = false
    /**
     * Set by the backup dialog (true) and the restore dialog (false) before sign-in starts.
     * handleSignInResult reads it to choose between saving and reading, so it must be set before
     * requestSignIn.
     */
    private var driveActionFileWrite = false
    /**
     * Shown before Drive queries and folder moves. Each success or failure branch that ends an
     * operation dismisses it.
     */
    lateinit var loading: AlertDialog
    /**
     * Stays null until handleSignInResult runs. While it is null, both Drive actions only show a
     * failure toast.
     */
    var mDriveServiceHelper: DriveServiceHelper? = null
    lateinit var sejarahVM: SejarahViewModel
    lateinit var downloadVM: DownloadViewModel
    /**
     * Null until the first observer emission and never null after it, because a null list is
     * stored as an empty list. A Drive backup is refused while this is null or empty.
     */
    var mListSejarahData : List<SejarahData>? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // Both the theme and the status bar colour are chosen before super.onCreate and
        // setContentView, so the inflated views use the chosen theme.
        val pref = PreferencesManager.init(this)
        if(pref.isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // Below Android M the status bar colour is set by hand through Utility instead of
            // through the theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // below Android M
                Utility.setStatusBarColor(
                    this,
                    ContextCompat.getColor(this, R.color.colorPrimary)
                )
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        loading = Utility.setProgressDialog(this)
        sejarahVM = ViewModelProvider(this).get(SejarahViewModel::class.java)
        downloadVM = ViewModelProvider(this).get(DownloadViewModel::class.java)

        // handle sejarah list
        sejarahVM.allSejarah.observe(this, {
            // The history list is kept for the Drive backup. Each emission also marks the backup
            // and restore rows clickable.
            mListSejarahData = if(it.isNullOrEmpty()) listOf() else it
            rl_backup_history.isClickable = true
            rl_restore_history.isClickable = true
        })

        // handle day night mode
        switch_tema_gelap.isChecked = pref.isDayNightMode
        switch_read_fullscreen.isChecked = pref.isFullscreenMode

        // handle download folder
        setTextDownloadFolder()

        // handle load chapter mode
        tv_read_mode_value.text = when(pref.loadChapterMode) {
            0 -> "Cepat"
            1 -> "Turbo"
            else -> "Unknown Mode"
        }

        // handle scroll auto
        setTextAutoScroll()

        // handle auto clear cache
        switch_auto_clear_cache.isChecked = pref.isAutoClearCache

        // handle notifikasi chapter
        switch_notif_chapter.isChecked = pref.isAllowNotificationChapter

        // handle notifikasi balasan
        switch_notif_balasan.isChecked = pref.isAllowNotificationReply

        // benerin first create
        isFirstCreate = false

        // calculate disk cache view
        calculateDiskCache()

        // A theme change is saved, passed to MainApp, and then recreate() rebuilds the activity so
        // that the theme choice at the top of onCreate runs again.
        switch_tema_gelap.setOnCheckedChangeListener {_, isNightMode ->
            if(!isFirstCreate) {
                pref.isDayNightMode = isNightMode
                MainApp.getInstance().setNightMode(isNightMode)
                recreate()
            }
        }
        // Clicking the row toggles the switch, which fires the switch listener above. The other
        // switch rows follow the same pattern.
        rl_set_mode_gelap.setOnClickListener {
            switch_tema_gelap.toggle()
        }

        rl_clear_cache.setOnClickListener(ClearCacheClickListener(this, pref))

        rl_download_dir.setOnClickListener {
            // The folder cannot be changed while DownloadProvider lists any running worker. In
            // that case only a failure toast is shown.
            val manga = DownloadProvider.getCurrentlyListWorker(this).toMutableList()
            if(manga.isNotEmpty()) {
                Toast.makeText(this, "Gagal: unduhan sedang berjalan", Toast.LENGTH_SHORT).show()
            } else {
                showDialogChangeDownloadFolder()
            }
        }

        rl_backup_history.setOnClickListener {
            showBackupSejarahOptionDialog()
        }

        rl_restore_history.setOnClickListener {
            showRestoreSejarahOptionDialog()
        }

        rl_backup_download.setOnClickListener {
            // Mode 0 is passed here, and mode 1 is passed from the history backup dialog.
            startActivity(BackupActivity.createIntent(this, 0))
        }

        rl_restore_download.setOnClickListener {
            // Download data is restored only from local backup files, never from Drive.
            showLocalFileDownloadChooser()
        }

        switch_read_fullscreen.setOnCheckedChangeListener { _, isFullscreen ->
            if(!isFirstCreate) {
                pref.isFullscreenMode = isFullscreen
            }
        }
        rl_read_fullscreen.setOnClickListener {
            switch_read_fullscreen.toggle()
        }

        rl_read_mode.setOnClickListener {
            showDialogChooserReaderMode()
        }

        rl_read_auto_scroll.setOnClickListener(AutoScrollClickListener(this))

        switch_auto_clear_cache.setOnCheckedChangeListener { _, isAutoClear ->
            if(!isFirstCreate) {
                pref.isAutoClearCache = isAutoClear
            }
        }

        rl_auto_clear_cache.setOnClickListener {
           switch_auto_clear_cache.toggle()
        }

        switch_notif_chapter.setOnCheckedChangeListener { _, isAllow ->
            if(!isFirstCreate) {
                pref.isAllowNotificationChapter = isAllow
            }
        }

        rl_notif_chapter.setOnClickListener {
            switch_notif_chapter.toggle()
        }

        switch_notif_balasan.setOnCheckedChangeListener { _, isAllow ->
            if(!isFirstCreate) {
                pref.isAllowNotificationReply = isAllow
            }
        }

        rl_notif_balasan.setOnClickListener {
           switch_notif_balasan.toggle()
        }
    }

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed. registerForActivityResult must run before the activity is started.
     */
    private val startForResultGoogleSignIn = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        GoogleSignInResultCallback(this)
    )

    /**
     * An existing sign-in is reused only if it already grants the DRIVE_FILE scope. Otherwise the
     * sign-in flow is launched, asking for email and that scope. For example, an account signed in
     * without Drive access still goes through the sign-in intent.
     */
    private fun requestSignIn() {
        val googleAccount: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(this)
        val grantedScope = googleAccount?.grantedScopes

        if (googleAccount != null && grantedScope != null && grantedScope.contains(Scope(DriveScopes.DRIVE_FILE))) {
            handleSignInResult(googleAccount)
        } else {
            val singIn = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope(DriveScopes.DRIVE_FILE))
                .build()

            val client = GoogleSignIn.getClient(this, singIn)
            startForResultGoogleSignIn.launch(client.signInIntent)
        }
    }

    /**
     * Builds an OAuth2 credential limited to DRIVE_FILE for the chosen account, then a Drive
     * client that parses JSON with Gson and uses the root URL returned by MainApp.serverUrl. The
     * stored helper is then used for the action chosen earlier through driveActionFileWrite.
     */
    fun handleSignInResult(googleSignInAccount: GoogleSignInAccount) {
        val credential = GoogleAccountCredential.usingOAuth2(
            this,
            Collections.singleton(DriveScopes.DRIVE_FILE)
        )
        credential.selectedAccount = googleSignInAccount.account
        val googleDriveService: Drive = Drive.Builder(
            AndroidHttp.newCompatibleTransport(),
            GsonFactory(),
            credential
        )
            .setApplicationName("Drive API " + getString(R.string.app_name))
            .setRootUrl(MainApp.serverUrl(Drive.DEFAULT_ROOT_URL))
            .build()

        mDriveServiceHelper = DriveServiceHelper(googleDriveService)
        if (driveActionFileWrite) {
            saveHistoryToGoogleDrive()
        } else {
            readHistoryFromGoogleDrive()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun saveHistoryToGoogleDrive() {
        if(mDriveServiceHelper != null) {
            loading.show()
            mDriveServiceHelper!!.queryFiles(
                "mimeType='application/vnd.google-apps.folder' and name = '${getString(R.string.app_name)}' and trashed = false"
            )
                .addOnSuccessListener(DriveFileListSuccessListener<FileList>(mDriveServiceHelper!!, this))
                .addOnFailureListener { exception ->
                    loading.dismiss()
                    Toast.makeText(this, "Error querying folder ${exception.message}", Toast.LENGTH_LONG).show()
                }
        } else {
            Toast.makeText(this, "Gagal menyimpan sejarah", Toast.LENGTH_LONG).show()
        }
    }

    private fun readHistoryFromGoogleDrive() {
        when {
            mDriveServiceHelper != null -> {
                loading.show()
                // The search matches text files whose names contain "Sejarah", which covers both
                // the dated backups and the fixed "Sejarah-tetap" file.
                mDriveServiceHelper!!.queryFiles(
                    "mimeType='text/plain' and name contains 'Sejarah' and trashed = false",
                    isSearch = true
                )
                    .addOnSuccessListener { fileList ->
                        loading.dismiss()
                        // The loading dialog is closed before the file list is shown so the user
                        // can pick a file.
                        showGoogleDriveFilesDialog(fileList)
                    }.addOnFailureListener { exception ->
                        loading.dismiss()
                        Toast.makeText(this, "Error querying folder ${exception.message}", Toast.LENGTH_LONG).show()
                    }
            }
            else -> Toast.makeText(this, "Gagal me-restore sejarah", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Serializes the history list to JSON with Gson and encrypts it with SecurityUtil. The content
     * is then either written as a new file named by backupFilename inside folderId, or handed to
     * SejarahFileQueryListener after the fixed name has been looked up. For example, with 12
     * entries in the new-file mode, the toast reports 12 saved entries.
     */
    fun createFileAndContentSejarah(driveServiceHelper: DriveServiceHelper, folderId: String) {
        if (!mListSejarahData.isNullOrEmpty()) {
            val content = SecurityUtil().encrypt(Gson().toJson(mListSejarahData))
            // In the new-file mode every backup is a separate file, and older backups are never
            // touched.
            if (!isUpdatingDefaultBackup) {
                driveServiceHelper.createFile(
                    folderId,
                    backupFilename(),
                    content,
                    isTextData = true
                )
                    .addOnSuccessListener {
                        loading.dismiss()
                        Toast.makeText(
                            this,
                            "Berhasil menyimpan ${mListSejarahData?.size} data sejarah",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    .addOnFailureListener {
                        loading.dismiss()
                        Toast.makeText(this, "Error creating file ${it.message}", Toast.LENGTH_LONG)
                            .show()
                    }
            } else {
                // Looked up by exact name, so repeated "file tetap" backups go through
                // SejarahFileQueryListener with the same name each time.
                val name = "Sejarah-tetap"
                val query = "mimeType='text/plain' and name = '$name' and trashed = false"
                driveServiceHelper
                    .queryFiles(query)
                    .addOnSuccessListener(
                        SejarahFileQueryListener(
                            this,
                            driveServiceHelper,
                            content,
                            folderId
                        )
                    )
                    .addOnFailureListener {
                        loading.dismiss()
                        Toast.makeText(this, "Error querying folder ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }
        } else {
            // This dismisses the loading dialog that saveHistoryToGoogleDrive showed, because no
            // Drive call follows on this path.
            loading.dismiss()
            Toast.makeText(
                this,
                "Data sejarah kosong, tunggu beberapa saat dan pastikan data sejarah ada",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun backupFilename(): String {
        return try {
            val pastTime = System.currentTimeMillis()
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val date = Date()
            "Sejarah-${sdf.format(date)}-${pastTime}"
        } catch (e: Exception) {
            e.printStackTrace()
            "Sejarah-backup"
        }
    }

    /**
     * Shows a placeholder and disables the clear-cache row, then posts CalculateDiskCacheTask one
     * second later. Handler() binds to the calling thread's looper, which here is the main thread.
     */
    fun calculateDiskCache() {
        tv_clear_cache_value.text = "Menghitung..."
        rl_clear_cache.isEnabled = false
        Handler().postDelayed(CalculateDiskCacheTask(this), 1000)
    }

    fun setTextAutoScroll() {
        // Values 0 to 2 each have a label. Any other value leaves the current text unchanged.
        when(PreferencesManager.init(this).scrollAutoState) {
            0 -> tv_read_auto_scroll_value.text =
                getString(R.string.text_auto_scroll_off)
            1 -> tv_read_auto_scroll_value.text =
                getString(R.string.text_auto_scroll_side)
            2 -> tv_read_auto_scroll_value.text =
                getString(R.string.text_auto_scroll_play)
        }
    }

   fun setTextDownloadFolder() {
       val pref = PreferencesManager.init(this)
       // downloadFolder must be set, because it is dereferenced with !!. The label shows the
       // resolved file path when UniFile can give one, and otherwise the stored URI string.
       val uniFile = UniFile.fromUri(this, pref.downloadFolder!!.toUri())
       tv_download_dir_value.text = uniFile.filePath ?: pref.downloadFolder
   }

   private fun createBackupFolder(): UniFile {
       // Resolves <external files dir>/Selsaro/backups and creates the backups subdirectory
       // through UniFileUtils if it is missing.
       val folderDirRoot = File(getExternalFilesDir(null)?.absolutePath + File.separator + "Selsaro")
       val backupFolder = folderDirRoot.toUri()
       return UniFileUtils.getOrCreateSubDirectory(
           UniFile.fromUri(MainApp.getInstance(), backupFolder),
           "backups"
       )
   }

    private fun moveDownloadFolder(fromFolder: File, destFolder: File) {
        val pref = PreferencesManager.init(this)

        // When there is nothing to move, only the stored URI changes, and the label refresh is run
        // on the UI thread.
        if(!fromFolder.exists()) {
            pref.downloadFolder = destFolder.toUri().toString()
            runOnUiThread(DownloadFolderMovedRunnable(this))
        } else {
            // An existing folder is moved off the main thread. The loading dialog is shown first,
            // and closing it is left to MoveDownloadFolderJob.
            loading.show()
            GlobalScope.launch {
                MoveDownloadFolderJob(
                    this@SettingActivity,
                    fromFolder,
                    destFolder,
                    pref
                ).moveFiles()
            }
        }
    }

    fun handleOnRestoreSejarah(data: String) {
        // Restore work runs in a GlobalScope coroutine, so it is not cancelled when the activity
        // is destroyed.
        GlobalScope.launch {
            this@SettingActivity.restoreSejarahData(data)
        }
    }

    fun handleOnRestoreDownload(data: String) {
        GlobalScope.launch {
            this@SettingActivity.restoreDownloadData(data)
        }
    }

    /**
     * Opens a MaterialDialog file chooser rooted at the backups folder and filtered by
     * LocalSejarahFileFilter. The selection callback receives the same folder and filter. Without
     * storage permission it only requests it; granting does not reopen the chooser, so the user
     * must tap again.
     */
    private fun showLocalFileSejarahChooser() {
        if(checkStoragePermissionIsGrant()) {
            try {
                // Makes sure Selsaro/backups exists so the chooser can open on it. A failure is
                // only logged and the chooser is still shown.
                createBackupFolder()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val rootFolder = File(getExternalFilesDir(null)?.absolutePath + File.separator + "Selsaro")
            val backupsFolder = File(rootFolder, "backups")
            val fileFilter = LocalSejarahFileFilter
            MaterialDialog(this).apply {
                fileChooser(
                    backupsFolder,
                    fileFilter,
                    selection = LocalSejarahFileCallback(this@SettingActivity, backupsFolder, fileFilter)
                )
                show()
            }
        } else {
            requestStoragePermission()
        }
    }

    /**
     * Works like the history chooser, but uses the download backup filter and callback.
     */
    private fun showLocalFileDownloadChooser() {
        if(checkStoragePermissionIsGrant()) {
            try {
                createBackupFolder()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val rootFolder = File(getExternalFilesDir(null)?.absolutePath + File.separator + "Selsaro")
            val backupsFolder = File(rootFolder, "backups")
            val fileFilter = LocalDownloadFileFilter
            MaterialDialog(this).apply {
                fileChooser(
                    backupsFolder,
                    fileFilter,
                    selection = LocalDownloadFileCallback(this@SettingActivity, backupsFolder, fileFilter)
                )
                show()
            }
        } else {
            requestStoragePermission()
        }
    }

    private fun showBackupSejarahOptionDialog() {
        // Set before the dialog opens, so it is true even when the local option is chosen and no
        // Drive action follows.
        driveActionFileWrite = true
        val builder = AlertDialog.Builder(this)
            .setTitle("Pilih tempat backup")
            .setItems(
                arrayOf("Penyimpanan perangkat", "Google Drive (file tetap)", "Google Drive (buat file baru)")
            ) { dialog, which ->
                dialog.dismiss()
                // Option 0 saves locally through BackupActivity. Option 1 updates the fixed Drive
                // file, and any other option creates a new dated Drive file. Both Drive options go
                // through sign-in.
                when(which) {
                    0 -> startActivity(BackupActivity.createIntent(this, 1))
                    1 -> {
                        isUpdatingDefaultBackup = true
                        requestSignIn()
                    }
                    else -> {
                        isUpdatingDefaultBackup = false
                        requestSignIn()
                    }
                }
            }
            .setCancelable(true)

        builder.create().show()
    }

    private fun showRestoreSejarahOptionDialog() {
        // With this false, handleSignInResult reads from Drive instead of writing.
        driveActionFileWrite = false
        val builder = AlertDialog.Builder(this)
            .setTitle("Pilih tempat restore")
            .setItems(
                arrayOf("Penyimpanan perangkat", "Google Drive")
            ) { dialog, which ->
                dialog.dismiss()
                // Option 0 opens the local file chooser. Any other option reads from Drive after
                // sign-in.
                if(which == 0) {
                    showLocalFileSejarahChooser()
                } else {
                    requestSignIn()
                }
            }
            .setCancelable(true)

        builder.create().show()
    }

    private fun showGoogleDriveFilesDialog(fileList: FileList) {
        val builder = AlertDialog.Builder(this)
            .setTitle("Restore sejarah dari Google Drive")
            .setItems(
                fileList.files.map { it.name }.toTypedArray(),
                GoogleDriveFileClickListener(this@SettingActivity, fileList)
            )
            .setCancelable(true)

        builder.create().show()
    }

    /**
     * Lists one entry per available external files dir, labelled Internal or External by whether
     * the volume is removable, and adds a final custom entry. namedFolders and folders are
     * appended together, so their indices match for every volume entry. The custom entry exists
     * only in namedFolders, at the last index. With two volumes, indices 0 and 1 are the volumes
     * and 2 is the custom entry.
     */
    private fun showDialogOptionsDownloadFolder(lastDirName: String) {
        val context = this@SettingActivity
        val pref = PreferencesManager.init(context)
        val namedFolders = mutableListOf<CharSequence>()
        val folders = mutableListOf<File>()
        ContextCompat.getExternalFilesDirs(context, null).forEach {
            // Null entries, for volumes that are not available, are skipped in both lists, so the
            // indices stay aligned.
            it?.let {
                // The download folder on each volume is <app files dir>/Selsaro/downloads.
                val trueFolder = File(it.absolutePath + File.separator + "Selsaro", "downloads")
                val state = if (Environment.isExternalStorageRemovable(it)) "External" else "Internal"
                val formattedFolder = SpannableStringBuilder().apply {
                    bold {
                        color(Color.parseColor("#1877F2")) {
                            append("$state ${getString(R.string.app_name)}")
                        }
                    }
                    append("\n")
                    append(trueFolder.path)
                }
                namedFolders.add(formattedFolder)
                folders.add(it)
            }
        }
        namedFolders.add("Kostum Folder Internal")
        // Preselects the first entry whose text contains the current folder label, which matches
        // when the current folder is one of the default download paths. If nothing matches, the
        // custom entry is preselected.
        val currentFolderIndex = namedFolders.indexOfFirst {
            it.toString().contains(lastDirName)
        }.let { if(it == -1) namedFolders.lastIndex else it }
        AlertDialog.Builder(context, R.style.MyDialogTheme)
            .setSingleChoiceItems(namedFolders.toTypedArray(), currentFolderIndex) { dialog, index ->
                dialog.dismiss()
                when(index) {
                    // Picking the entry that is already selected does nothing. Because this case
                    // is checked first, picking the custom entry again while it is preselected
                    // also does not open the folder chooser.
                    currentFolderIndex -> return@setSingleChoiceItems
                    namedFolders.lastIndex -> {
                        showDownloadFolderChooser()
                    }
                    else -> {
                        // toFile accepts only file: URIs, so the stored download folder must be
                        // one here.
                        val oldFolder = pref.downloadFolder!!.toUri().toFile()
                        // The target path is built the same way as the path shown in the entry's
                        // label.
                        val newFile = File(folders[index].absolutePath + File.separator + "Selsaro", "downloads")
                        moveDownloadFolder(oldFolder, newFile)
                    }
                }
            }
            .setCancelable(true)
            .create()
            .show()
    }

    private fun showDownloadFolderChooser() {
        if(checkStoragePermissionIsGrant()) {
            val context = this@SettingActivity
            val pref = PreferencesManager.init(context)
            // A folder chooser that lets the user create new folders. The chosen folder is handled
            // by DownloadFolderChooserCallback together with the preferences.
            MaterialDialog(context).apply {
                folderChooser(
                    allowFolderCreation = true,
                    folderCreationLabel = R.string.new_folder,
                    selection = DownloadFolderChooserCallback(this@SettingActivity, pref)
                )
                show()
            }
        } else {
            requestStoragePermission()
        }
    }

    private fun showDialogChangeDownloadFolder() {
        AlertDialog.Builder(this)
            .setTitle("Pindah folder")
            .setMessage("Mengganti folder unduhan akan memindahkan semua data gambar yang telah diunduh sebelumnya ke folder baru secara otomatis. Proses ini biasanya memerlukan waktu. Apakah anda ingin melanjutkannya?")
            .setPositiveButton("LANJUTKAN") { dialog, which ->
                dialog.dismiss()
                // The label text is passed on, so the options dialog can preselect the matching
                // volume entry.
                val lastDir = tv_download_dir_value.text.toString()
                showDialogOptionsDownloadFolder(lastDir)
            }
            .setNegativeButton("BATAL", DismissDialogClickListener)
            .setCancelable(true)
            .create()
            .show()
    }

    private fun showDialogChooserReaderMode() {
        val context = this
        val pref = PreferencesManager.init(context)
        // Holds the pending choice while the dialog is open. Only the positive button copies it
        // into the preference, so cancelling or dismissing keeps the old mode. The item positions
        // equal the mode values: 0 is Cepat and 1 is Turbo.
        val temporaryMode = Ref.IntRef().apply { element = pref.loadChapterMode }
        AlertDialog.Builder(context)
            .setTitle("Pilih cara memuat gambar")
            .setSingleChoiceItems(
                arrayOf("Cepat (Webtoon)", "Turbo (Load at Once)"),
                pref.loadChapterMode,
                LoadModeClickListener(temporaryMode)
            )
            .setPositiveButton("YA, BERALIH") { _, _ ->
                pref.loadChapterMode = temporaryMode.element
                tv_read_mode_value.text = when(pref.loadChapterMode) {
                    0 -> "Cepat"
                    1 -> "Turbo"
                    else -> "Unknown Mode"
                }
            }
            .setCancelable(true)
            .setNegativeButton("BATAL", null)
            .create()
            .show()
    }

    private fun checkStoragePermissionIsGrant() : Boolean {
        // Only WRITE_EXTERNAL_STORAGE decides the result, even though both write and read access
        // are requested below.
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PermissionChecker.PERMISSION_GRANTED
    }

    private fun requestStoragePermission() {
        if(checkStoragePermissionIsGrant()) return
        // Request code 1000 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            1000
        )
    }

    /**
     * Asks for storage access when it is missing; with access granted the download folder chooser
     * opens again.
     */
    fun requestStoragePermissions() {
        showDownloadFolderChooser()
    }

    /**
     * A message dialog; the ok button runs onOk, and a cancel button is shown only when cancel is
     * given.
     */
    fun showWarningDialog(title: String?, message: String, ok: String = "OK", onOk: Runnable? = null, cancel: String? = null) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(ok) { dialog, _ ->
                dialog.dismiss()
                // onOk runs only after the dialog has been dismissed.
                onOk?.run()
            }
            .apply { if (cancel != null) setNegativeButton(cancel, DismissDialogClickListener) }
            .setCancelable(true)
            .create()
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1000) {
            // getOrNull(0) treats an empty result, as happens when the request is interrupted, as
            // a denial. Only the first permission, write access, is checked. A grant only ends the
            // request; it does not reopen any chooser.
            if (grantResults.getOrNull(0) != PermissionChecker.PERMISSION_GRANTED) {
                Toast.makeText(
                    this,
                    "Harap setujui izin akses file di perangkat",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

}

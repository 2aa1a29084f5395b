/*
 * Exports either the reading history or the download database to a backup file in a folder the
 * user can change. onCreate sets the theme, resolves a default folder into mDir, pre-fills a
 * date-based filename and observes the one LiveData that matches backupType. Each new list
 * replaces the floating button's click handler. The handler turns the current list into JSON,
 * encrypts it and writes it to mDir with a ".bak" or ".und" extension on a coroutine, then reports
 * the result in a dialog on the UI thread. mDir is state shared by the folder picker, which
 * replaces it, and the two save paths, which read it.
 */
package org.selsaro.appv4.ui.profile.setting

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.hippo.unifile.UniFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.selsaro.appv4.R
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.download.DownloadViewModel
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.database.sejarah.SejarahViewModel
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.SecurityUtil
import org.selsaro.appv4.utils.UniFileUtils
import org.selsaro.appv4.utils.Utility

class BackupActivity : AppCompatActivity() {

    /**
     * backupType reads the extra that createIntent stores under the same key. BACKUP_DOWNLOAD is 0
     * and BACKUP_SEJARAH is 1, but the code only ever compares against BACKUP_DOWNLOAD, so any
     * value other than 0 is handled as history.
     */
    companion object {
        const val BACKUP_SEJARAH = 1
        const val BACKUP_DOWNLOAD = 0
        fun createIntent(context: Context, backupType:Int):Intent{
            return Intent(context, BackupActivity::class.java).apply {
                putExtra("selsaro.intent.extra.EXTRA_BACKUP_TYPE", backupType)
            }
        }
    }

    /**
     * Target folder for both save methods. onCreate assigns it before any listener that reads it
     * is attached, and the folder picker replaces it later.
     */
    lateinit var mDir: UniFile
    /**
     * Shown when a save starts and hidden on the UI thread once the background write finishes,
     * whether it succeeded or failed.
     */
    lateinit var loading: AlertDialog
    /**
     * Lazy, so the intent is read on first use. If the extra is missing, the default makes the
     * screen a history backup.
     */
    private val backupType by lazy { intent.getIntExtra("selsaro.intent.extra.EXTRA_BACKUP_TYPE", BACKUP_SEJARAH) }
    private lateinit var sejarahVM:SejarahViewModel
    private lateinit var downloadVM: DownloadViewModel
    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate so it applies to the inflated views. Below API 23
        // (Marshmallow) the plain theme also gets its status bar colored by hand.
        if(PreferencesManager.init(this).isDayNightMode){
            this.setTheme(R.style.AppThemeDayNight)
        }  else {
            this.setTheme(R.style.AppTheme)

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        // loading and mDir must exist before the views are wired, because
        // setTextBackupFolder(mDir) below reads mDir at once.
        loading = Utility.setProgressDialog(this)
        mDir = createBackupFolder()

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = if (backupType == BACKUP_DOWNLOAD) "Backup database unduhan" else "Backup data sejarah"
        val textNote = findViewById<TextView>(R.id.tv_backup_note)
        textNote.setText(getString(if (backupType == BACKUP_DOWNLOAD) R.string.ekstensi_file_und else R.string.ekstensi_file_bak))

        setTextBackupFolder(mDir)
        findViewById<TextInputEditText>(R.id.tifed_filename)
            .addTextChangedListener(object:TextWatcher{
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // The button is shown only while the filename field holds text, so an empty field
                // hides the way to start a save. The field is read again here instead of using s.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if(findViewById<TextInputEditText>(R.id.tifed_filename).text.toString().isNotEmpty()){
                        findViewById<ExtendedFloatingActionButton>(R.id.fab).show()
                    } else {
                        findViewById<ExtendedFloatingActionButton>(R.id.fab).hide()
                    }
                }
            })

        // This runs after the watcher is attached, so setText fires onTextChanged and the
        // pre-filled name makes the button visible from the start.
        setTextFilename()
        findViewById<RelativeLayout>(R.id.rl_backup_dir)
            .setOnClickListener {
                if(checkStoragePermissionIsGrant()){
                    val dialog = MaterialDialog(this)
                    // The chooser hands back a java File. It is wrapped as a UniFile, and if
                    // fromFile returns null a UniFile is built from the file URI instead. Later
                    // saves then write into the picked folder, and the label is refreshed on the
                    // UI thread.
                    dialog.folderChooser(allowFolderCreation = true, folderCreationLabel = R.string.new_folder){
                        _, folder ->

                        val pickDir = UniFile.fromFile(folder)
                            ?: UniFile.fromUri(this, Uri.parse(Uri.fromFile(folder).toString()))

                        mDir = (pickDir)

                        runOnUiThread {
                            setTextBackupFolder(pickDir)
                        }
                    }
                    dialog.show()
                } else {
                    requestStoragePermission()
                }
            }

        sejarahVM = ViewModelProvider(this).get(SejarahViewModel::class.java)
        downloadVM = ViewModelProvider(this).get(DownloadViewModel::class.java)

        // Only the list that matches backupType is observed. Every emission installs a fresh click
        // listener, so a tap saves the latest list. A null or empty list swaps in a toast instead.
        if(backupType == BACKUP_DOWNLOAD){
            downloadVM.allDownload.observe(this, object: Observer<List<DownloadData>>{
                override fun onChanged(listDownload: List<DownloadData>?) {
                    if(listDownload?.isNotEmpty() == true){
                        findViewById<ExtendedFloatingActionButton>(R.id.fab)
                            .setOnClickListener {
                                if(checkStoragePermissionIsGrant()){
                                    doSaveDownloadData(listDownload)
                                } else {
                                    requestStoragePermission()
                                }
                            }
                    } else {
                        findViewById<ExtendedFloatingActionButton>(R.id.fab)
                            .setOnClickListener {
                                Toast.makeText(this@BackupActivity, "Belum ada unduhan. Silahkan mengunduh terlebih dahulu.", Toast.LENGTH_LONG).show()
                            }
                    }
                }
            })
        } else{
            sejarahVM.allSejarah.observe(this, object : Observer<List<SejarahData>>{
                override fun onChanged(listSejarah: List<SejarahData>?) {
                    if(listSejarah?.isNotEmpty() == true){
                        findViewById<ExtendedFloatingActionButton>(R.id.fab)
                            .setOnClickListener {
                                if(checkStoragePermissionIsGrant()){
                                    doSaveSejarahData(listSejarah)
                                } else {
                                    requestStoragePermission()
                                }
                            }
                    } else {
                        findViewById<ExtendedFloatingActionButton>(R.id.fab)
                            .setOnClickListener {
                                Toast.makeText(this@BackupActivity, "Belum ada riwayat membaca. Silahkan baca komik terlebih dahulu.", Toast.LENGTH_LONG).show()
                            }
                    }
                }
            })
        }

        // Asked on every creation. The call returns at once when write access is already granted.
        requestStoragePermission()
    }

    /**
     * The filename is read on the main thread before the launch, because views must not be touched
     * from the coroutine. The work runs in GlobalScope, which is not tied to this activity's
     * lifecycle. Any exception from serialization or encryption becomes false and ends in the
     * failure dialog.
     */
    fun doSaveSejarahData(listSejarah: List<SejarahData>){
        loading.show()
        val filename = findViewById<TextInputEditText>(R.id.tifed_filename).text.toString()
        GlobalScope.launch {
            val result = try {
                val json = Gson().toJson(listSejarah)
                val securityUtil = SecurityUtil()
                val encrypted = securityUtil.encrypt(json)
                saveToFileHistory(filename, encrypted)
            }catch (e:Exception){
                false
            }

            runOnUiThread {
                loading.hide()
                if(result){
                    showDialogSaved()
                } else {
                    showDialogFailed()
                }
            }
        }

    }

    /**
     * Same flow as the history save, but it writes through saveToFileDownload, so the file gets
     * the ".und" extension.
     */
    fun doSaveDownloadData(listDownload: List<DownloadData>){
        loading.show()
        val filename = findViewById<TextInputEditText>(R.id.tifed_filename).text.toString()
        GlobalScope.launch {
            val result = try {
                val json = Gson().toJson(listDownload)
                val securityUtil = SecurityUtil()
                val encrypted = securityUtil.encrypt(json)
                saveToFileDownload(filename, encrypted)
            }catch (e:Exception){
                false
            }

            runOnUiThread {
                loading.hide()
                if(result){
                    showDialogSaved()
                } else {
                    showDialogFailed()
                }
            }
        }
    }

    /**
     * filePath can be null for a UniFile; the label then shows "Pilih folder".
     */
    fun setTextBackupFolder(folder: UniFile){
        findViewById<AppCompatTextView>(R.id.tv_backup_dir_value).text =
            folder.filePath ?: "Pilih folder"
    }

    /**
     * If formatting throws, the field falls back to the fixed name "Selsaro-backup".
     */
    private fun setTextFilename(){
        try {
            // Locale.US keeps the date digits and separators ASCII whatever the device locale is.
            // The result looks like "Selsaro-yyyy-MM-dd".
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US )
            val filename = "Selsaro-${formatter.format(Date())}"
            findViewById<TextInputEditText>(R.id.tifed_filename).setText(filename)
        } catch (e:Exception){
            e.printStackTrace()
            findViewById<TextInputEditText>(R.id.tifed_filename).setText("Selsaro-backup")
        }
    }

    /**
     * Writes the encrypted text to filename plus ".bak" inside mDir, so "Selsaro-backup" becomes
     * "Selsaro-backup.bak". Errors from creating or writing the file are caught here and returned
     * as false, which doSaveSejarahData turns into the failure dialog.
     */
    fun saveToFileHistory(filename: String, jsonded:String):Boolean{
        var success: Boolean
        try {
            val backups = UniFileUtils.getOrCreateFile(mDir, "${filename}.bak")
            UniFileUtils.writeStringToFile(
                contentResolver,
                backups,
                jsonded)
            success = true
        } catch (e:Exception){
            e.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Download counterpart of saveToFileHistory, using the ".und" extension; failures likewise
     * return false.
     */
    fun saveToFileDownload(filename: String, jsonded:String):Boolean{
        var success: Boolean
        try {
            val backups = UniFileUtils.getOrCreateFile(mDir, "${filename}.und")
            UniFileUtils.writeStringToFile(
                contentResolver,
                backups,
                jsonded)
            success = true
        } catch (e:Exception){
            e.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Not cancelable, so the only way out is the button, which also closes the activity.
     */
    fun showDialogSaved(){
        val dialog = AlertDialog.Builder(this)
            .setTitle("Data berhasil disimpan")
            .setMessage("Anda dapat me-restore data menggunakan file tersebut.")
            .setPositiveButton("OKE"){
                dialog, witch ->
                finish()
            }.setCancelable(false)
            .create()
        dialog.show()
    }

    /**
     * "OKE" closes the activity. "COBA LAGI" only dismisses the dialog, which leaves the user free
     * to change the name or folder and tap the button again.
     */
    fun showDialogFailed(){
        val dialog = AlertDialog.Builder(this)
            .setTitle("Data gagal disimpan")
            .setMessage("Terjadi kesalahan yang tidak diduga coba kembali atau laporkan permasalahan.")
            .setPositiveButton("OKE"){
                dialog, witch ->
                finish()
            }
            .setNegativeButton("COBA LAGI"){
                dialog, witch
                ->
                dialog.dismiss()
            }.setCancelable(false)
            .create()
        dialog.show()
    }

    /**
     * This resolves the default target, Selsaro/backups in app-specific external storage. The
     * subfolder is created if it is absent.
     */
    private fun createBackupFolder():UniFile{
        val internal = getExternalFilesDir(null)
        // The path is the app's external files directory plus "Selsaro". It is wrapped as a
        // UniFile so the same UniFileUtils helpers used for writing can also create the "backups"
        // subfolder.
        val uri = Uri.fromFile(File("${internal?.absolutePath}${File.separator}Selsaro"))
        val mainDir = UniFile.fromUri(applicationContext, uri)
        return UniFileUtils.getOrCreateSubDirectory(mainDir, "backups")
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked. The result gates the folder picker and both save
     * buttons.
     */
    fun checkStoragePermissionIsGrant(): Boolean{
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Write and read access are requested together. Request code 1000 is the one
     * onRequestPermissionsResult matches.
     */
    fun requestStoragePermission(){
        if(checkStoragePermissionIsGrant())
            return
        else
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                1000
            )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            1000 -> {
                // Only the first result, which is for write access since it comes first in the
                // request, is checked. getOrNull avoids an index error when grantResults is empty,
                // as on a cancelled request, and that case counts as denied and shows the toast.
                if(grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this, "Harap setujui izin akses file di perangkat", Toast.LENGTH_LONG).show()
            }
        }
    }
}

/*
 * Drives the settings screen's backup and restore flows end to end under Robolectric. History
 * (sejarah) and download rows are written to encrypted .bak or .und files, or to Drive files on
 * the test server, and are then restored into the database. Tests seed rows through the Room DAOs,
 * click rows on SettingActivity and pick options from the latest AlertDialog. BackupActivity is
 * launched by hand from the intent that was started. Saved content is checked by decrypting it
 * with SecurityUtil and reading the name of each JSON array entry, and restores are checked by
 * querying the table directly.
 */
package org.selsaro.appv4.ui.profile.setting

import android.app.Activity
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.auth.api.signin.SignInHubActivity
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.utils.SecurityUtil
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BackupTest : AppTest() {

    /**
     * A getter, not a stored value, so AppDatabase.getInstance(app) is evaluated again on every
     * access.
     */
    private val db get() = AppDatabase.getInstance(app)
    /**
     * The default backup folder that BackupActivity is expected to show and save into:
     * Selsaro/backups under the app's external files dir.
     */
    private val backups get() = File(app.getExternalFilesDir(null), "Selsaro/backups")

    /**
     * Both storage permissions are granted before each test because the flows read and write files
     * under external storage.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Inserts one history row per name in a single DAO call and blocks until it is done.
     * chapterText is fixed to "1" because only names are compared.
     */
    private fun history(vararg names: String) = runBlocking { db.sejarahDao().insert(*names.map { SejarahData(name = it, chapterText = "1") }.toTypedArray()) }

    /**
     * Reads the name column of a table with raw SQL, sorted so that results don't depend on insert
     * order. List(c.count) moves the cursor once per element, so an empty table gives an empty
     * list.
     */
    private fun names(table: String): List<String> =
        db.openHelper.readableDatabase.query("SELECT name FROM $table ORDER BY name").use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Finds the row by its displayed text and clicks that position, so callers must pass the exact
     * label shown in the dialog.
     */
    private fun AlertDialog.pick(item: String) {
        val items = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
        listView.performItemClick(null, items.indexOf(item), 0)
        idleUntil { true }
    }

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * runCatching swallows a wait timeout, so the assertEquals that follows reports the actual
     * latest toast text instead of a timeout error.
     */
    private fun toast(text: String) {
        runCatching { idleUntil { ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    private fun awaitDialog(title: String) {
        // Returns the title of the latest dialog through AppCompat's alertTitle view. It is null
        // when the latest dialog is not an AlertDialog or has no title view.
        val shown = { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() }
        runCatching { idleUntil { shown() == title } }
        assertEquals(title, shown())
    }

    /**
     * Parses decrypted backup text as a JSON array of objects and keeps each object's name. The
     * names are sorted, so row order inside the file doesn't matter.
     */
    private fun namesIn(json: String) = JsonParser.parseString(json).asJsonArray.map { it.asJsonObject["name"].asString }.sorted()

    @Test
    fun historyBackupToFileAndRestoreFromIt() {
        // Two rows are seeded before the screen opens so that the backup has data to write.
        history("Alpha", "Beta")
        val setting = launch(SettingActivity::class.java)
        setting.click(R.id.rl_backup_history)
        // Picking device storage starts BackupActivity; Robolectric only records that start, so
        // the next line launches it from the recorded intent.
        latest().pick("Penyimpanan perangkat")
        val backup = launch(BackupActivity::class.java, shadowOf(setting).nextStartedActivity)
        assertEquals("Backup data sejarah", backup.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertEquals("File cadangan sejarah disimpan dengan ekstensi .bak", backup.findViewById<TextView>(R.id.tv_backup_note)!!.text.toString())
        assertEquals(backups.path, backup.findViewById<TextView>(R.id.tv_backup_dir_value)!!.text.toString())
        // The default file name is Selsaro- plus today's date in yyyy-MM-dd, formatted with
        // Locale.US, the same way the expected value is built.
        assertEquals("Selsaro-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), backup.findViewById<TextView>(R.id.tifed_filename)!!.text.toString())
        // No name, no save button.
        val fab = backup.findViewById<ExtendedFloatingActionButton>(R.id.fab)!!
        // The fab's visibility is polled with idleUntil rather than asserted at once, both after
        // clearing the name and after setting "riwayat".
        backup.findViewById<TextView>(R.id.tifed_filename)!!.text = ""
        idleUntil { fab.visibility == View.GONE }
        backup.findViewById<TextView>(R.id.tifed_filename)!!.text = "riwayat"
        idleUntil { fab.visibility == View.VISIBLE }
        fab.performClick()
        awaitDialog("Data berhasil disimpan")
        // Pressing the positive button of the success dialog finishes BackupActivity, and the file
        // is read only after that.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { backup.isFinishing }
        val file = File(backups, "riwayat.bak")
        // riwayat.bak holds SecurityUtil-encrypted text; its decrypted names must be exactly the
        // two seeded rows.
        assertEquals(listOf("Alpha", "Beta"), namesIn(SecurityUtil().decrypt(file.readText())))

        // Restore replaces the table with the file's rows; an unreadable file changes nothing.
        history("Gamma")
        // This plain text cannot be decrypted and drives the failing restore. Gamma, added just
        // above, is absent from riwayat.bak, so a good restore must drop it.
        File(backups, "rusak.bak").writeText("not a backup")
        // The broken file goes first, so the table still holds Alpha, Beta and Gamma when the good
        // file then replaces it with its two rows.
        for ((name, toast) in listOf("rusak.bak" to "Gagal me-restore data sejarah", "riwayat.bak" to "Berhasil me-restore 2 data sejarah")) {
            setting.click(R.id.rl_restore_history)
            latest().pick("Penyimpanan perangkat")
            // choose opens the named file in the material-dialogs chooser, and select = true
            // confirms the choice.
            choose(ShadowDialog.getLatestDialog() as MaterialDialog, name, select = true)
            toast(toast)
            // The expected table depends on which file was picked: unchanged after the failure,
            // exactly the file's rows after success.
            idleUntil { names("sejarah") == if (name == "rusak.bak") listOf("Alpha", "Beta", "Gamma") else listOf("Alpha", "Beta") }
        }
    }

    @Test
    fun downloadsBackupRefusesEmptyDataGoesToTheChosenFolderAndRestores() {
        val setting = launch(SettingActivity::class.java)
        // For downloads, the click starts BackupActivity directly, with no storage-choice dialog,
        // and the same intent is launched twice below.
        setting.click(R.id.rl_backup_download)
        val intent = shadowOf(setting).nextStartedActivity
        val empty = launch(BackupActivity::class.java, intent)
        assertEquals("Backup database unduhan", empty.findViewById<Toolbar>(R.id.toolbar)!!.title)
        // The click is made only once the fab has a listener attached, so it is not lost on a bare
        // button.
        idleUntil { empty.findViewById<View>(R.id.fab)!!.hasOnClickListeners() }
        empty.click(R.id.fab)
        assertEquals("Belum ada unduhan. Silahkan mengunduh terlebih dahulu.", ShadowToast.getTextOfLatestToast())
        // The refusal must not leave behind a file with the default dated name and the .und
        // extension.
        assertEquals(false, File(backups, "Selsaro-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ".und").exists())

        // Two download rows, ids 1 and 2, are seeded in one bulkInsert before the screen is
        // launched again.
        runBlocking { db.downloadDao().bulkInsert(DownloadData(1, name = "Komik A", chapterText = "1"), DownloadData(2, name = "Komik B", chapterText = "4")) }
        val backup = launch(BackupActivity::class.java, intent)
        // Cadangan is created at the external storage root so that the folder chooser lists it.
        val folder = File(Environment.getExternalStorageDirectory(), "Cadangan").apply { mkdirs() }
        backup.click(R.id.rl_backup_dir)
        choose(ShadowDialog.getLatestDialog() as MaterialDialog, "Cadangan", select = true)
        // The chosen folder replaces the shown directory, and the save below writes there rather
        // than into the default backups folder.
        assertEquals(folder.path, backup.findViewById<TextView>(R.id.tv_backup_dir_value)!!.text.toString())
        backup.findViewById<TextView>(R.id.tifed_filename)!!.text = "unduhan"
        backup.click(R.id.fab)
        awaitDialog("Data berhasil disimpan")
        // Download backups use the .und extension.
        val saved = File(folder, "unduhan.und")
        assertEquals(listOf("Komik A", "Komik B"), namesIn(SecurityUtil().decrypt(saved.readText())))

        // A file whose text is wrapped over lines (the restore joins them with ", ") still restores.
        runBlocking { db.downloadDao().bulkInsert(DownloadData(3, name = "Komik C")) }
        // Rewraps the saved encrypted text into lines of 76 characters and puts it in the default
        // backups folder, where the restore chooser lists it. Komik C, added above, must be gone
        // after the restore.
        File(backups, "lama.und").writeText(saved.readText().chunked(76).joinToString("\n"))
        // Download restore opens the file chooser straight from the setting row, without a storage
        // dialog.
        setting.click(R.id.rl_restore_download)
        choose(ShadowDialog.getLatestDialog() as MaterialDialog, "lama.und", select = true)
        toast("Berhasil me-restore 2 data unduhan")
        idleUntil { names("download") == listOf("Komik A", "Komik B") }
    }

    /**
     * Lists the files the test server reports at its Drive files endpoint, as JSON objects that
     * carry the name, mimeType, id and parents read below.
     */
    private fun driveFiles() = JsonParser.parseString(URL(server.baseUrl() + "/drive/v3/files").readText())
        .asJsonObject["files"].asJsonArray.map { it.asJsonObject }

    /**
     * Fetches a Drive file's content by id with alt=media.
     */
    private fun driveText(id: String) = URL(server.baseUrl() + "/drive/v3/files/$id?alt=media").readText()

    @Test
    fun historyBackupToDriveFixedAndNewFilesThenRestoreAChosenOne() {
        val setting = launch(SettingActivity::class.java)
        // Waits until the activity has loaded its history list; its size is used below to know
        // when newly inserted rows are visible to it.
        idleUntil { setting.mListSejarahData != null }

        // The first backup signs in and makes the app folder; an empty history is not uploaded.
        setting.click(R.id.rl_backup_history)
        latest().pick("Google Drive (file tetap)")
        // The first Drive use starts sign-in for a result. The test builds SignInHubActivity
        // itself and feeds its result code and intent back to SettingActivity.
        val signIn = shadowOf(setting).nextStartedActivityForResult.intent
        val hub = Robolectric.buildActivity(SignInHubActivity::class.java, signIn).create().get()
        shadowOf(setting).receiveResult(signIn, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
        // History is still empty here, so nothing is uploaded, yet the Selsaro folder already
        // exists on Drive.
        toast("Data sejarah kosong, tunggu beberapa saat dan pastikan data sejarah ada")
        assertEquals(listOf("Selsaro"), driveFiles().map { it["name"].asString })

        // Signed in, the next backup makes "Sejarah-tetap" in that folder.
        history("Alpha", "Beta")
        idleUntil { setting.mListSejarahData?.size == 2 }
        setting.click(R.id.rl_backup_history)
        latest().pick("Google Drive (file tetap)")
        toast("Berhasil menyimpan 2 data sejarah tetap")
        // Exactly one folder exists, and the fixed file's first parent is that folder's id.
        val folder = driveFiles().single { it["mimeType"].asString == "application/vnd.google-apps.folder" }
        assertEquals("Selsaro", folder["name"].asString)
        val fixed = driveFiles().single { it["name"].asString == "Sejarah-tetap" }
        assertEquals(folder["id"], fixed["parents"].asJsonArray[0])
        assertEquals(listOf("Alpha", "Beta"), namesIn(SecurityUtil().decrypt(driveText(fixed["id"].asString))))

        // Again: the same file is updated; "buat file baru" adds a dated one.
        history("Gamma")
        idleUntil { setting.mListSejarahData?.size == 3 }
        setting.click(R.id.rl_backup_history)
        latest().pick("Google Drive (file tetap)")
        toast("Berhasil menyimpan 3 data sejarah tetap")
        // The content has changed under the same file id, so the fixed backup is overwritten in
        // place.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), namesIn(SecurityUtil().decrypt(driveText(fixed["id"].asString))))
        setting.click(R.id.rl_backup_history)
        latest().pick("Google Drive (buat file baru)")
        toast("Berhasil menyimpan 3 data sejarah")
        // There are three files: the folder, the fixed file and the new dated file.
        val files = driveFiles()
        assertEquals(3, files.size)
        // The dated name is Sejarah-, today's date, a dash and 13 digits. Matching on the
        // Sejarah-2 prefix tells it apart from Sejarah-tetap, and the name is passed as the
        // assertion message.
        val dated = files.single { it["name"].asString.startsWith("Sejarah-2") }["name"].asString
        assertTrue(dated, dated.matches(Regex("Sejarah-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + "-\\d{13}")))

        // Restore lists the backups and replaces the history with the chosen one.
        runBlocking { db.sejarahDao().clear() }
        // History is cleared and only Delta is added, so the restore must replace it with the
        // three backed-up rows.
        history("Delta")
        setting.click(R.id.rl_restore_history)
        latest().pick("Google Drive")
        // The Drive restore lists the backup files but not the folder, so the test waits for
        // exactly two entries before picking one.
        idleUntil { (ShadowDialog.getLatestDialog() as AlertDialog).listView?.adapter?.count == 2 }
        latest().pick("Sejarah-tetap")
        toast("Berhasil me-restore 3 data sejarah")
        idleUntil { names("sejarah") == listOf("Alpha", "Beta", "Gamma") }
    }
}

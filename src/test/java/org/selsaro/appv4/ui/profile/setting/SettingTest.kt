/*
 * Exercises the settings screen under Robolectric. Toggle rows and the dark theme are checked
 * against PreferencesManager, and choice dialogs are driven through the latest AlertDialog or
 * sheet. Cache clearing is checked by its shown size, and the download-folder move is followed
 * from the refusal during a running download, through the chooser, to the moved files. Tests seed
 * and read preferences through the pref getter, open SettingActivity with launch or a controller,
 * and wait with idleUntil before asserting. The file also defines choose, which BackupTest uses
 * too, to open an entry in a material-dialogs file chooser and optionally confirm it.
 */
package org.selsaro.appv4.ui.profile.setting

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.service.download.DownloadWorker
import org.selsaro.appv4.utils.PreferencesManager
import java.io.File

class SettingTest : AppTest() {

    /**
     * A getter, so PreferencesManager.init(app) is called on every access; tests use it both to
     * seed and to read preferences.
     */
    private val pref get() = PreferencesManager.init(app)

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks the given button of the dialog, then goes through idleUntil before returning.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idleUntil { true }
    }

    /**
     * Clicks the list item at index, passing the index as its id too, then goes through idleUntil.
     */
    private fun AlertDialog.pick(index: Int) {
        listView.performItemClick(null, index, index.toLong())
        idleUntil { true }
    }

    /**
     * The app folder that a move to a volume is expected to land in: Selsaro/downloads under the
     * app's external files dir.
     */
    private val appFolder get() = File(app.getExternalFilesDir(null), "Selsaro/downloads")

    @Test
    fun switchesAndDarkThemeAreStored() {
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val setting = controller.get()
        // Each of these four rows starts switched on, so one click stores false; clicking the
        // reply row again stores true.
        setting.click(R.id.rl_read_fullscreen)
        setting.click(R.id.rl_auto_clear_cache)
        setting.click(R.id.rl_notif_chapter)
        setting.click(R.id.rl_notif_balasan)
        assertFalse(pref.isFullscreenMode)
        assertFalse(pref.isAutoClearCache)
        assertFalse(pref.isAllowNotificationChapter)
        assertFalse(pref.isAllowNotificationReply)
        setting.click(R.id.rl_notif_balasan)
        assertTrue(pref.isAllowNotificationReply)

        // Toggling the dark theme recreates the activity, so the test waits for this instance to
        // be destroyed and then reads the new one from the controller.
        setting.click(R.id.rl_set_mode_gelap)
        idleUntil { setting.isDestroyed }
        assertTrue(pref.isDayNightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val dark = controller.get()
        assertNotSame(setting, dark)
        // The recreated screen reflects stored prefs: dark theme on, and fullscreen still off from
        // the earlier click.
        assertTrue(dark.findViewById<com.google.android.material.switchmaterial.SwitchMaterial>(R.id.switch_tema_gelap)!!.isChecked)
        assertFalse(dark.findViewById<com.google.android.material.switchmaterial.SwitchMaterial>(R.id.switch_read_fullscreen)!!.isChecked)
        dark.click(R.id.rl_set_mode_gelap)
        idleUntil { dark.isDestroyed }
        assertFalse(pref.isDayNightMode)
    }

    @Test
    fun readModeAndAutoScrollChoices() {
        val setting = launch(SettingActivity::class.java)
        // Read mode starts as Cepat, which is stored as 0.
        assertEquals("Cepat", setting.text(R.id.tv_read_mode_value))
        setting.click(R.id.rl_read_mode)
        latest().pick(1)
        // Picking item 1 and then cancelling keeps 0; only the positive button stores the choice,
        // and mode 1 is then shown as Turbo.
        latest().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, pref.loadChapterMode)
        setting.click(R.id.rl_read_mode)
        latest().pick(1)
        latest().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, pref.loadChapterMode)
        assertEquals("Turbo", setting.text(R.id.tv_read_mode_value))

        assertEquals("Mati", setting.text(R.id.tv_read_auto_scroll_value))
        setting.click(R.id.rl_read_auto_scroll)
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet's radio buttons are found by view ids 1 and 3. Id 1 is checked for the Mati
        // state, and clicking id 3 closes the sheet and stores state 2.
        assertTrue(sheet.findViewById<RadioButton>(1).isChecked)
        sheet.findViewById<RadioButton>(3).performClick()
        idleUntil { !sheet.isShowing }
        assertEquals(2, pref.scrollAutoState)
        assertEquals("Gulir Otomatis", setting.text(R.id.tv_read_auto_scroll_value))
    }

    @Test
    fun clearCacheEmptiesItAndRecountsTheSize() {
        // 4000 bytes in the image cache plus 1000 bytes of WebView data make the 5.0 kB shown
        // before clearing.
        val cached = File(app.cacheDir, "image_manager_disk_cache/abc.0").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4000)) }
        File(app.cacheDir, "WebView/data").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1000)) }
        // Set before launch; it is expected to read false once the cache has been cleared.
        pref.shouldClearCache = true
        val setting = launch(SettingActivity::class.java)
        val row = setting.findViewById<View>(R.id.rl_clear_cache)!!
        // While the size is being counted, the row shows Menghitung... and stays disabled until
        // the count finishes.
        assertEquals("Menghitung...", setting.text(R.id.tv_clear_cache_value))
        assertFalse(row.isEnabled)
        idleUntil { row.isEnabled }
        assertEquals("5.0 kB", setting.text(R.id.tv_clear_cache_value))

        row.performClick()
        // Robolectric's WebView leaves its folder, so 1 kB stays.
        idleUntil { setting.text(R.id.tv_clear_cache_value) == "1.0 kB" }
        assertFalse(cached.exists())
        assertFalse(pref.shouldClearCache)
    }

    @Test
    fun downloadFolderMovesToTheAppFolderOfAVolume() {
        // With one worker in the stored list, the folder row refuses with a toast and opens no
        // dialog.
        pref.downloadWorkers = listOf(DownloadWorker(7, true))
        val setting = launch(SettingActivity::class.java)
        setting.click(R.id.rl_download_dir)
        assertEquals("Gagal: unduhan sedang berjalan", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())

        pref.downloadWorkers = emptyList()
        // The old folder is a custom path under internal files holding one page, stored as a file
        // URI. setTextDownloadFolder then refreshes the shown path from that pref.
        val old = File(app.filesDir, "custom/downloads")
        File(old, "Komik A/1/001.jpg").apply { parentFile!!.mkdirs(); writeText("page") }
        pref.downloadFolder = Uri.fromFile(old).toString()
        setting.setTextDownloadFolder()
        setting.click(R.id.rl_download_dir)
        // The first dialog is a confirmation, and its positive button leads to the location list.
        latest().press(DialogInterface.BUTTON_POSITIVE)
        val options = latest()
        // There are two options: 0 is the volume's app folder and 1 is the custom internal folder.
        assertEquals(2, options.listView.adapter.count)
        assertEquals("Kostum Folder Internal", options.listView.adapter.getItem(1).toString())
        // The custom folder is checked; the app folder of the volume is picked.
        assertEquals(1, options.listView.checkedItemPosition)
        options.pick(0)
        // After the move, the page is under the app folder with a .nomedia file, the old comic
        // folder is gone, and the new path is both stored and shown.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Berhasil dipindah" }
        assertEquals("page", File(appFolder, "Komik A/1/001.jpg").readText())
        assertTrue(File(appFolder, ".nomedia").exists())
        assertFalse(File(old, "Komik A").exists())
        assertEquals(Uri.fromFile(appFolder).toString(), pref.downloadFolder)
        assertEquals(appFolder.path, setting.text(R.id.tv_download_dir_value))
    }

    @Test
    fun downloadFolderMovesToACustomInternalFolder() {
        // Storage permissions are granted because this move browses folders at the external
        // storage root.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        File(appFolder, "Komik B/2/001.jpg").apply { parentFile!!.mkdirs(); writeText("page") }
        val root = Environment.getExternalStorageDirectory()
        val card = File(root, "Kartu").apply { mkdirs() }
        val mine = File(root, "Komikku").apply { mkdirs() }
        // Kartu is marked as a removable volume, so picking it brings up the warning below.
        ShadowEnvironment.setExternalStorageRemovable(card, true)
        val setting = launch(SettingActivity::class.java)
        setting.click(R.id.rl_download_dir)
        latest().press(DialogInterface.BUTTON_POSITIVE)
        // Item 1 opens the folder chooser for a custom internal folder.
        latest().pick(1)

        // A folder on a removable card is refused; "Pilih Ulang" opens the chooser again.
        choose(ShadowDialog.getLatestDialog() as MaterialDialog, "Kartu", select = true)
        val warning = latest()
        assertEquals("Harap pilih folder selain EXTERNAL STORAGE (alias MicroSD/Sdcard)", warning.findViewById<TextView>(android.R.id.message)!!.text.toString())
        warning.press(DialogInterface.BUTTON_POSITIVE)
        choose(ShadowDialog.getLatestDialog() as MaterialDialog, "Komikku", select = true)

        // The files move into a downloads subfolder of the chosen folder, and the old app folder
        // is removed entirely.
        val moved = File(mine, "downloads")
        assertEquals("page", File(moved, "Komik B/2/001.jpg").readText())
        assertTrue(File(moved, ".nomedia").exists())
        assertFalse(appFolder.exists())
        assertEquals(Uri.fromFile(moved).toString(), pref.downloadFolder)
        // The success dialog's message starts with the new path.
        assertTrue(latest().findViewById<TextView>(android.R.id.message)!!.text.startsWith("Folder unduhan berhasil dipindahkan ke ${moved.path}"))
    }
}

/** Opens the named entry of a material-dialogs file or folder chooser; with select, presses its select button. */
fun AppTest.choose(dialog: MaterialDialog, name: String, select: Boolean = false) {
    val list = dialog.findViewById<RecyclerView>(R.id.list)
    var row: View? = null
    // Polls the list's rows until one whose name text equals name appears, and keeps that row for
    // the click.
    idleUntil { list.rows().firstOrNull { it.findViewById<TextView>(R.id.name).text.toString() == name }?.also { row = it } != null }
    row!!.performClick()
    idleUntil { true }
    if (select) {
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { true }
    }
}

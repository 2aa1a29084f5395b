/*
 * Shows the comics saved under one playlist title and lets the user open, remove, share or reset
 * them. The title arrives as a Parcelable extra and drives everything. The toolbar text, the
 * LiveData query, the reset, the clear and the rename all use it. Rows reach the adapter only
 * through playlistObserver, so every change to the database shows up as a new list there. A rename
 * swaps the observed LiveData for one queried by the new title, and also writes the new title back
 * into the shared playlistTitle object so later actions use it.
 */
package org.selsaro.appv4.ui.detail.playlist

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar

import java.net.URL

import kotlinx.android.synthetic.main.activity_detail_playlist.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.PlaylistSeriesAdapter
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.database.playlist.PlaylistTitle
import org.selsaro.appv4.database.playlist.PlaylistViewModel
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

/**
 * Must be started through createIntent so the extra key matches the one read by playlistTitle.
 */
class DetailPlaylistActivity : AppCompatActivity() {

    /**
     * Read from the intent once, on first use, and then shared by all handlers. It is null when
     * the extra is absent, which is why each use goes through a safe call.
     */
    private val playlistTitle by lazy {
        intent.getParcelableExtra<PlaylistTitle>("selsaro.intent.extra.EXTRA_PLAYLIST_TITLE")
    }

    private lateinit var playlistViewModel: PlaylistViewModel
    /**
     * Replaced after a successful rename, so it always points at the query for the current title.
     */
    private lateinit var playListLiveData: LiveData<List<PlaylistData>>
    private lateinit var playlistSeriesAdapter: PlaylistSeriesAdapter

    /**
     * Sets up the theme, views, adapter and observer, in that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // load pengaturan thema
        val preferences = PreferencesManager.init(this)
        // gunakan siang/malam theme jika prefs bernilai true
        if (preferences.isDayNightMode) {
            // setTheme is called before super.onCreate and setContentView so the chosen theme
            // applies when the layout is inflated.
            this.setTheme(R.style.AppThemeDayNight)
        } else {
            this.setTheme(R.style.AppTheme)
            // Only the non day/night theme colours the status bar, and only below Android M.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // warnai statusbar dengan colorPrimary
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_playlist)
        // Initiate view model
        playlistViewModel = ViewModelProvider(this).get(PlaylistViewModel::class.java)
        // toolbar
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.title = playlistTitle?.title ?: ""
        // button option
        iv_options.setOnClickListener { view ->
            val popup = PopupMenu(this@DetailPlaylistActivity, view).apply {
                val menu = this.menu
                // The item ids 1, 2 and 3 here must match the branches of the when in the click
                // listener below.
                menu.add(0, 1, 1, "Edit judul")
                menu.add(0, 2, 2, "Hapus koleksi")
                menu.add(0, 3, 3, "Bagikan")
            }
            popup.setOnMenuItemClickListener { menu ->
                when (menu.itemId) {
                    1 -> showDialogEditPlaylist()
                    2 -> showDialogClearPlaylist()
                    3 -> {
                        // bagikan playlist sebagai teks
                        ShareCompat.IntentBuilder.from(this)
                            .setType("text/plain")
                            .setChooserTitle("Bagikan Komik Ke")
                            .setText(getPlaylistShareText())
                            .startChooser()
                    }
                    else -> return@setOnMenuItemClickListener false
                }
                // Returning true marks ids 1 to 3 as handled; any other id falls through to false
                // above.
                return@setOnMenuItemClickListener true
            }
            popup.show()
        }
        // button reload
        iv_reload.setOnClickListener {
            // The reset dialog only opens when at least one row is loaded. The adapter is assigned
            // further down in onCreate, which always finishes before any click can arrive.
            if (playlistSeriesAdapter.itemCount > 0) {
                showDialogResetSeek()
            }
        }
        // setting adapter
        playlistSeriesAdapter = PlaylistSeriesAdapter(
            { playlistData ->
                // klik adapter, tandai sebagai telah dibaca
                playlistViewModel.update(playlistData.copy(seek = 1))
                val link = playlistData.link
                // buka detail komik
                startActivity(DetailKomikActivity.createIntent(this, link ?: ""))
            }, { playlistData ->
                // remove playlist ketika button hapus diklik
                playlistViewModel.delete(playlistData).invokeOnCompletion {
                    // The snackbar appears only after the delete job completes. Its undo action
                    // inserts the same PlaylistData object back, and the observer then restores
                    // the row.
                    Snackbar.make(
                        coordinator,
                        "Dihapus dari ${playlistData.playlistTitle}",
                        Snackbar.LENGTH_LONG
                    ).setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setAction("Urungkan") {
                            // undo delete action
                            playlistViewModel.insert(playlistData)
                        }.show()
                }
            }, { playlistData ->
                // share komik
                val link = playlistData.link ?: ""
                // Keeps the text before the first "?json"; a link without it is kept whole. For
                // example, a link whose path is /komik/x with ?json=1 appended gives a URL whose
                // path is /komik/x. Only that path is appended to the fixed share prefix.
                val trimmedLink = link.split("?json")[0]
                // The URL constructor throws MalformedURLException when the text has no known
                // protocol.
                val mUrl = URL(trimmedLink)
                val komikLinkForSharing = "https://share.layarkita.example${mUrl.path}"

                ShareCompat.IntentBuilder.from(this)
                    .setType("text/plain")
                    .setChooserTitle("Bagikan Komik Ke")
                    .setText(komikLinkForSharing)
                    .startChooser()
            })
        // adapter view
        rv_playlist_chapter.also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = playlistSeriesAdapter
            // terapkan pengaturan Siang/Malam
            playlistSeriesAdapter.setDayNight(preferences.isDayNightMode)
            // cek host image
            playlistSeriesAdapter.hostImage = preferences.hostCoverLocal
        }
        // observer live data
        playListLiveData = playlistViewModel.getByTitle(playlistTitle?.title ?: "")
        playListLiveData.observe(this, playlistObserver)
    }

    /**
     * Builds the text for the playlist share option from the rows the adapter currently holds.
     */
    private fun getPlaylistShareText(): String {
        // jadikan arraylist string komik => distinct value from source
        val listKomik = playlistSeriesAdapter.getData().map { playData ->
            return@map playData.name
        }.toSet()
        // setup komik list text builder
        val strTextBuilder = StringBuilder().apply {
            // Numbering starts at 1 and follows the set's order. toSet keeps the first occurrence
            // of each name, so names [A, B, A] give the lines "1. A" and "2. B".
            val laporan =
                "Ayo baca komik di Layarkita, aplikasi yang nyaman, lengkap, dan terupdate.\nBerikut ini judul-judul komik kesukaan saya :\n\n"
            append(laporan)
            listKomik.forEachIndexed { position, value ->
                append("${position + 1}. $value\n")
            }
            append("\nBaca komik terupdate dan terlengkap hanya di Layarkita.example")
        }
        return strTextBuilder.toString()
    }

    /**
     * Every list emitted by playListLiveData lands here. A null or empty list clears the adapter
     * and shows tv_empty; anything else hides tv_empty and hands the list to the adapter.
     */
    private val playlistObserver = Observer<List<PlaylistData>> {
        if (it.isNullOrEmpty()) {
            playlistSeriesAdapter.setData(emptyList())
            tv_empty.visibility = View.VISIBLE
        } else {
            tv_empty.visibility = View.GONE
            playlistSeriesAdapter.setData(it)
        }
    }

    /**
     * Asks for confirmation before clearing the read marks of every row under the current title.
     */
    private fun showDialogResetSeek() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Reset tanda telah dibaca")
            .setMessage("Apakah anda yakin akan mereset tanda telah dibaca koleksi ini ?")
            .setPositiveButton("Reset") { dialog, _ ->
                // launch coroutine
                GlobalScope.launch {
                    val title = playlistTitle?.title ?: ""
                    // resetSeek returns a count. The snackbar appears only when at least one row
                    // changed. The coroutine runs off the main thread, so runOnUiThread is needed
                    // to touch the view.
                    val updateCount = playlistViewModel.resetSeek(title)
                    if (updateCount > 0) {
                        runOnUiThread {
                            Snackbar.make(
                                coordinator,
                                "Koleksi direset",
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                // The dialog closes right away without waiting for the reset to finish.
                dialog.dismiss()
            }.setNegativeButton("Batal") { dialog, _ ->
                dialog.dismiss()
            }.setCancelable(true).create()
        alertDialog.show()
    }

    /**
     * Deletes every row under the current title after the user confirms. The observer then shows
     * the empty state, with no undo offered.
     */
    private fun showDialogClearPlaylist() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Hapus koleksi")
            .setMessage("Apakah anda yakin akan menghapus koleksi ini ?")
            .setPositiveButton("Ya") { dialog, _ ->
                playlistViewModel.clearByTitle(playlistTitle?.title ?: "")
                dialog.dismiss()
            }
            .setNegativeButton("Batal") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .create()
        alertDialog.show()
    }

    /**
     * Lets the user rename the playlist in a dialog whose EditText is prefilled with the current
     * title.
     */
    private fun showDialogEditPlaylist() {
        // view editTextTitle
        val editTextTitle = EditText(this).apply {
            this.hint = "Judul"
        }
        // set layoutParams to center
        editTextTitle.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                this.gravity = Gravity.CENTER
            }
        // set text title
        editTextTitle.setText(playlistTitle?.title ?: "")
        // view container
        val container = FrameLayout(this).apply {
            this.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            this.setPadding(
                Utility.getDpToPx(18),
                Utility.getDpToPx(18),
                Utility.getDpToPx(18),
                Utility.getDpToPx(18)
            )
            // add edit text view child
            this.addView(editTextTitle)
        }
        // dialog edit
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Edit judul")
            .setView(container)
            .setPositiveButton("Simpan") { dialog, _ ->
                val newTitle = editTextTitle.text.toString().trim()
                // The title is trimmed first, so a blank entry counts as empty and only shows a
                // snackbar.
                if (newTitle.isNotEmpty()) {
                    GlobalScope.launch {
                        try {
                            // Renames from the old title to newTitle; a count of zero leaves the
                            // screen unchanged.
                            val changeCount = playlistViewModel.changeTitle(
                                playlistTitle?.title ?: "",
                                newTitle
                            )
                            if (changeCount > 0) {
                                // Mutates the same object that the lazy property returns, so later
                                // reset, clear, share and rename calls use the new title.
                                playlistTitle?.title = newTitle
                                // perbarui judul toolbar di UI thread
                                runOnUiThread {
                                    toolbar.title = newTitle
                                }
                                // LiveData observe and removeObserver must run on the main thread.
                                // The old LiveData still queries the old title, so the observer is
                                // moved to a query for newTitle.
                                withContext(Dispatchers.Main) {
                                    // reset livedata observer
                                    playListLiveData.removeObserver(playlistObserver)
                                    playListLiveData = playlistViewModel.getByTitle(newTitle)
                                    playListLiveData.observe(this@DetailPlaylistActivity, playlistObserver)
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure from the rename or the re-observation is shown in a red
                            // snackbar instead of ending the coroutine.
                            e.printStackTrace()
                            runOnUiThread {
                                Snackbar.make(
                                    coordinator,
                                    "Error: ${e.message}",
                                    Snackbar.LENGTH_LONG
                                ).setTextColor(ContextCompat.getColor(this@DetailPlaylistActivity, R.color.red)).show()
                            }
                        }
                    }
                } else {
                    // tampilkan snackbar pemberitahuan
                    Snackbar.make(
                        coordinator,
                        "Judul koleksi kosong",
                        Snackbar.LENGTH_LONG
                    ).setTextColor(ContextCompat.getColor(this, R.color.red)).show()
                }
                // The dialog is dismissed in both branches; the rename itself finishes later in
                // the coroutine.
                dialog.dismiss()
            }
            .setNegativeButton("Batal") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .create()
        // show alert dialog
        alertDialog.show()
        // show soft keyboard
        Handler(Looper.getMainLooper()).postDelayed({
            // This runs 200 ms after show(), so the EditText is already in the displayed dialog
            // before it takes focus, selects its text and asks for the keyboard.
            editTextTitle.requestFocus()
            editTextTitle.selectAll()
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editTextTitle, InputMethodManager.SHOW_IMPLICIT)
        }, 200L)
    }

    companion object {
        /**
         * Puts the PlaylistTitle under the same extra key that playlistTitle reads back.
         */
        fun createIntent(context: Context, playlistTitle: PlaylistTitle): Intent {
            return Intent(context, DetailPlaylistActivity::class.java).apply {
                putExtra("selsaro.intent.extra.EXTRA_PLAYLIST_TITLE", playlistTitle)
            }
        }
    }
}

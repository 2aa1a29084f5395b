/*
 * Shows a bottom sheet from the comic detail screen for choosing which collections the current
 * series belongs to. The list comes from the shared PlaylistViewModel and always gets a "Baca
 * nanti" row. Save writes the checked rows back, and the new-collection button opens a title
 * dialog that inserts one row. Either path can end in a Snackbar whose action jumps to
 * MainActivity and finishes the detail activity.
 */
package org.selsaro.appv4.widget

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.PlaylistCheckAdapter
import org.selsaro.appv4.database.playlist.PlaylistCheck
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.database.playlist.PlaylistViewModel
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.utils.Utility

/**
 * seriesName, img and tipeGenre are copied into every PlaylistData this sheet builds, so they must
 * describe the series being viewed.
 */
class PlaylistMenuSheet(internal val activity: DetailKomikActivity, internal val seriesName: String, private val img: String, private val tipeGenre: String) : BottomSheetDialog(activity) {
    private var mBehavior: BottomSheetBehavior<ViewGroup>? = null

    internal lateinit var playlistCheckAdapter: PlaylistCheckAdapter
    internal lateinit var playlistViewModel: PlaylistViewModel


    init {
        val view = activity.layoutInflater.inflate(R.layout.sheet_playlist_menu, null)
        setContentView(view)
        // The parent only exists after setContentView, and it is the container whose behavior
        // onStart adjusts.
        mBehavior = BottomSheetBehavior.from(view.parent as ViewGroup)

        playlistCheckAdapter = PlaylistCheckAdapter()
        findViewById<RecyclerView>(R.id.rv_playlist_check)?.apply {
            layoutManager = LinearLayoutManager(this@PlaylistMenuSheet.context)
            adapter = playlistCheckAdapter
        }
        findViewById<AppCompatTextView>(R.id.tv_title)?.text = "Simpan ke..."

        //setup viewModel
        playlistViewModel = ViewModelProvider(activity).get(PlaylistViewModel::class.java)

        // The adapter always receives "Baca nanti". With no rows it gets only ("Baca nanti", 0).
        // With rows A and B and no "Baca nanti", it gets ["Baca nanti"(0), A, B]. If "Baca nanti"
        // is already present, the list is passed unchanged.
        Utility.observeOnce(playlistViewModel.getAllTitleBySeries(seriesName), activity, Observer { listCheck ->
            if (listCheck.isNullOrEmpty()){
                playlistCheckAdapter.setData(listOf(PlaylistCheck("Baca nanti", 0)))
            } else {
                val listBacaNanti = listCheck.find { it.title == "Baca nanti" }
                listBacaNanti?.let {
                    playlistCheckAdapter.setData(listCheck)
                }?: run {
                    val listMutable = listCheck.toMutableList()
                    listMutable.add(0, PlaylistCheck("Baca nanti", 0))
                    playlistCheckAdapter.setData(listMutable)
                }

            }
        })

        findViewById<AppCompatTextView>(R.id.tv_new_playlist)?.setOnClickListener {
            // The `!!` cannot fail here, because getPlaylistData returns null only for a null or
            // empty title. The sheet is dismissed, but the dialog is built on the activity, so it
            // stays on screen.
            showDialogAddNewPlaylist(getPlaylistData("Baca nanti")!!)
            dismiss()
        }

        findViewById<AppCompatTextView>(R.id.tv_save_changes)?.setOnClickListener {
            // A null checked value counts as 0, so only rows whose value is above zero are saved.
            val checkedList = playlistCheckAdapter.getData().filter { it.checked ?: 0 > 0 }
            // Titles are mapped to PlaylistData through getPlaylistData, which skips null or empty
            // titles. If nothing is checked, the call still runs with an empty vararg.
            playlistViewModel.clearNameSeriesThenInsert(seriesName, *checkedList.mapNotNull { getPlaylistData(it.title) }.toTypedArray()).invokeOnCompletion {
                // The completion handler is not guaranteed to run on the main thread, so the
                // Snackbar is posted to the UI thread.
                activity.runOnUiThread {
                    Snackbar.make(activity.findViewById(R.id.coordinator), "Berhasil menyimpan koleksi", Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                        .setAction("Lihat Daftar") {
                            goToPlaylist()
                        }.show()
                }
            }
            // Dismissal is on a fixed 500 ms timer and does not wait for the save to finish.
            Handler(Looper.getMainLooper()).postDelayed({
                dismiss()
            }, 500)
        }



    }





    /**
     * Returns null for a null or empty title. Otherwise it builds a row with that title and the
     * activity's getLink, the constructor series data, a null first argument and two empty
     * strings.
     */
    internal fun getPlaylistData(title: String?): PlaylistData? {
        if (title.isNullOrEmpty()) return null

        return PlaylistData(null, title, activity.getLink, "", seriesName, img, tipeGenre, "")
    }


    /**
     * playlistData is a template. Only its playlistTitle is replaced with the typed text.
     */
    private fun showDialogAddNewPlaylist(playlistData: PlaylistData) {

        val edTitle = EditText(activity).apply {
            hint = "Judul"
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                it.gravity = Gravity.CENTER
            }
        }

        val viewDialog = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(Utility.getDpToPx(18), Utility.getDpToPx(18), Utility.getDpToPx(18), Utility.getDpToPx(18))
            addView(edTitle)
        }

        AlertDialog.Builder(activity)
            .setTitle("Koleksi baru")
            .setView(viewDialog)
            .setPositiveButton("Buat") { dialog, _ ->
                val titlePlaylist = edTitle.text.toString().trim()
                // The title is trimmed first, so input made only of spaces is rejected and shows
                // the "Judul koleksi kosong" Snackbar.
                if (titlePlaylist.isNotEmpty()) {

                    playlistViewModel.insert(playlistData.copy(playlistTitle = titlePlaylist)).invokeOnCompletion {

                        activity.runOnUiThread {
                            Snackbar.make(activity.findViewById(R.id.coordinator), "Ditambahkan ke $titlePlaylist", Snackbar.LENGTH_LONG)
                                .setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                                .setAction("Lihat Daftar") {
                                    goToPlaylist()
                                }.show()
                        }
                    }


                } else {
                    Snackbar.make(activity.findViewById(R.id.coordinator), "Judul koleksi kosong", Snackbar.LENGTH_LONG)
                        .setTextColor(ContextCompat.getColor(context, R.color.red))
                        .show()
                }
                // Runs on both the success and the empty-title branch, so the dialog always closes
                // after "Buat".
                dialog.dismiss()
            }
            .setNegativeButton("Batal") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .create()
            .show()

        // kasih sedikit jeda focus + show keyboard
        Handler(Looper.getMainLooper()).postDelayed({
            // Delayed 200 ms so the dialog is showing before focus and the soft keyboard are
            // requested.
            edTitle.requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(edTitle, InputMethodManager.SHOW_IMPLICIT)
        }, 200)
    }

    internal fun goToPlaylist() {
        context.startActivity(Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the activities
            // above it, instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_PLAYLIST", "helper")
        })
        // The detail activity is also finished explicitly after the start request.
        activity.finish()
    }

    override fun onStart() {
        super.onStart()
        // Skipping the collapsed state and expanding in onStart makes the sheet open at full
        // height every time it is shown.
        mBehavior?.skipCollapsed = true
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

}

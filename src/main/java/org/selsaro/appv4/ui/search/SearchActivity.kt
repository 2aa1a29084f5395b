/*
 * Runs a text search against a remote manga listing and shows the results in one list, with past
 * queries in a second list laid over it. The activity is the view for a presenter. A search or
 * reload first calls onStartProgress, then presenter.getGenreList, and the presenter answers
 * through onGenreListLoaded, onFailedLoadedGenreList or onOffline. The load-more row calls
 * loadMoreGenreList, which is answered by onLoadMoreGenreListLoaded or onFailedLoadMoreGenreList.
 * Query history is stored in PreferencesManager and rewritten whenever the history adapter reports
 * a change, while the visibility of the history list, progress bar and reload row decides which
 * panel shows and what back does.
 */
package org.selsaro.appv4.ui.search

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import java.net.URLEncoder
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_search.*

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.KomikReleaseAdapter
import org.selsaro.appv4.adapter.SearchHistoryAdapter
import org.selsaro.appv4.database.model.LoadMoreData
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.genre.GenreListPresenter
import org.selsaro.appv4.ui.detail.genre.GenreListView
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.mangaku.MangakuResponse
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class SearchActivity : AppCompatActivity(), GenreListView.MainView {

    /**
     * Assigned in onCreate only after setContentView, so the listeners set up below can use it
     * safely because they only fire after onCreate has finished.
     */
    lateinit var presenter: GenreListView.MainPresenter
    private lateinit var komikReleaseAdapter: KomikReleaseAdapter
    private lateinit var searchHistoryAdapter: SearchHistoryAdapter
    /**
     * Becomes true after the first successful result load, even an empty one, and is never reset.
     * onBackPressed reads it so that back only hides the history overlay when a result list sits
     * behind it.
     */
    private var alreadyItemExists = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val context = this@SearchActivity
        val manager = PreferencesManager.init(context)
        // The theme is chosen before super.onCreate and setContentView so that the inflated layout
        // picks it up. The status bar is coloured by hand only in the light theme and only below
        // API 23.
        if (manager.isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                Utility.setStatusBarColor(this, ContextCompat.getColor(context, R.color.colorPrimary))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        presenter = GenreListPresenter(context, this)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // Both fades last 500 ms. The fade-out plays on the results when the history list appears,
        // and the fade-in plays when a search hides the history.
        val animFadeIn = AnimationUtils.loadAnimation(context, R.anim.menu_fade_in)
        animFadeIn.duration = 500

        val animFadeOut = AnimationUtils.loadAnimation(context, R.anim.menu_fade_out)
        animFadeOut.duration = 500

        // Item taps open the detail screen. The reader button builds a SejarahData record and
        // opens the reader. chapter_text and chapter_reader_link must be non-null here, since the
        // !! operators throw otherwise. The chapter text has the arrow character removed and is
        // then trimmed.
        komikReleaseAdapter = KomikReleaseAdapter(
            onItemClick = { link ->
                startActivity(DetailKomikActivity.createIntent(this, link))
            },
            onReaderClick = { komik ->
                val data = SejarahData(
                    link = komik.link,
                    readerLink = komik.chapter_reader_link,
                    name = komik.name,
                    img = komik.img,
                    tipeGenre = komik.tipe_genre,
                    chapterText = komik.chapter_text?.replace("→", "")!!.trim().trim()
                )
                startActivity(ReaderActivity.createIntent(this, komik.chapter_reader_link!!, data))
            },
            onLoadmoreClick = { loadMoreData ->
                komikReleaseAdapter.setLoadingLoadMore(true)
                presenter.loadMoreGenreList(Utility.selsaroToJson(loadMoreData.pages.next_link ?: ""))
            }
        )

        rv_komik_genre.layoutManager = LinearLayoutManager(context)
        rv_komik_genre.adapter = komikReleaseAdapter

        // Tapping a past query fills the box and repeats the keyboard search steps, so the query
        // is re-added to history. A long press asks before removing the entry. onItemChanged
        // writes the whole list back to preferences and scrolls to position 0.
        searchHistoryAdapter = SearchHistoryAdapter(
            onClickItem = { searchName ->
                ed_search.setText(searchName)
                rv_komik_genre.startAnimation(animFadeIn)
                rv_search_history.visibility = View.GONE
                ed_search.clearFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(ed_search.windowToken, 0)
                onStartProgress()
                searchHistoryAdapter.addData(ed_search.text.toString().trim())
                presenter.getGenreList(Utility.selsaroToJson("https://search.site.example/?post_type=manga&s=$searchName", this), null)
            },
            onLongClickItem = { searchName ->
                showDialogRemoveSearchName(searchName)
            },
            onItemChanged = { listItem ->
                manager.searchHistory = listItem
                rv_search_history.scrollToPosition(0)
            }
        )
        rv_search_history.layoutManager = LinearLayoutManager(context)
        rv_search_history.adapter = searchHistoryAdapter

        // Only the keyboard's search action is handled, and empty text does nothing. Both branches
        // return false, so the event is not reported as consumed. The query is trimmed and
        // URL-encoded as UTF-8, for example "one piece" becomes "one+piece".
        ed_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (ed_search.text.isNotEmpty()) {
                    rv_komik_genre.startAnimation(animFadeIn)
                    rv_search_history.visibility = View.GONE
                    ed_search.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(ed_search.windowToken, 0)
                    onStartProgress()
                    // The query enters history before the request is sent, so it stays recorded
                    // even if the search fails.
                    searchHistoryAdapter.addData(ed_search.text.toString().trim())
                    presenter.getGenreList(Utility.selsaroToJson("https://search.site.example/?post_type=manga&s=" + URLEncoder.encode(ed_search.text.toString().trim(), "UTF-8"), this), null)
                }
                false
            } else {
                false
            }
        }

        iv_clear.setOnClickListener {
            ed_search.setText("")
        }
        // The clear icon shows only while the box has text. INVISIBLE, unlike GONE, keeps the
        // icon's space in the layout.
        ed_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (ed_search.text.toString().isNotEmpty()) {
                    iv_clear.visibility = View.VISIBLE
                } else {
                    iv_clear.visibility = View.INVISIBLE
                }
            }
        })
        // Repeats the search with whatever text the box holds now. This is shown after a failed or
        // offline load.
        ll_reload.setOnClickListener {
            onStartProgress()
            presenter.getGenreList(Utility.selsaroToJson("https://search.site.example/?post_type=manga&s=" + ed_search.text.toString().trim(), this), null)
        }
        // The click handler is needed besides the focus listener because tapping a box that
        // already has focus fires no focus change. Neither handler shows history while the
        // progress bar is visible, so a running search stays in view.
        ed_search.setOnClickListener {
            if (rv_search_history.visibility != View.VISIBLE) {
                if (progress_bar.visibility != View.VISIBLE) {
                    rv_komik_genre.startAnimation(animFadeOut)
                    rv_search_history.visibility = View.VISIBLE
                }
            }
        }
        ed_search.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (rv_search_history.visibility != View.VISIBLE) {
                    if (progress_bar.visibility != View.VISIBLE) {
                        rv_komik_genre.startAnimation(animFadeOut)
                        rv_search_history.visibility = View.VISIBLE
                    }
                }
            }
        }
        // Triggers the focus listener above, which opens the history list unless the progress bar
        // is visible.
        ed_search.requestFocus()
        // toSet keeps first-seen order, so duplicates are dropped without reordering. For example,
        // ["a","b","a"] loads as ["a","b"].
        searchHistoryAdapter.setData(manager.searchHistory.toSet().toList())
    }

    private fun showDialogRemoveSearchName(searchName: String) {
        AlertDialog.Builder(this)
            .setTitle(searchName)
            .setMessage("Hapus dari histori penelusuran")
            .setPositiveButton("Hapus") { dialog, _ ->
                dialog.dismiss()
                searchHistoryAdapter.removeData(searchName)
            }
            .setNegativeButton("Batal") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * Clears the empty message and reload row so that only the spinner shows while a request runs.
     */
    override fun onStartProgress() {
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE
        progress_bar.visibility = View.VISIBLE
    }

    /**
     * Also hides the history list, so every presenter callback leaves the results panel in front.
     */
    override fun onStopProgress() {
        rv_search_history.visibility = View.GONE
        progress_bar.visibility = View.GONE
    }

    /**
     * Replaces the whole result list. A null or empty komik list clears the rows and shows the
     * empty message. Otherwise a trailing LoadMoreData row is appended when next_link is
     * non-empty, so 20 results with a next link become 21 rows.
     */
    override fun onGenreListLoaded(mangakuResponse: MangakuResponse) {
        onStopProgress()
        alreadyItemExists = true
        ll_reload.visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()
        if (mangakuResponse.komik.isNullOrEmpty()) {
            komikReleaseAdapter.setData(listOf())
            tv_empty.visibility = View.VISIBLE
        } else {
            tv_empty.visibility = View.GONE
            rv_komik_genre.visibility = View.VISIBLE
            val list = ArrayList<Any>().also { it.addAll(mangakuResponse.komik.orEmpty()) }
            mangakuResponse.pages?.let {
                if (it.next_link.isNullOrEmpty().not())
                    list.add(LoadMoreData(it, false))
            }
            komikReleaseAdapter.setData(list)
        }

    }

    override fun onFailedLoadedGenreList(message: String?) {
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
    }

    /**
     * Removes the old load-more row and appends the new page plus a fresh load-more row when a
     * next link exists. If komik is null nothing is appended, and since the row was already
     * removed, paging ends there.
     */
    override fun onLoadMoreGenreListLoaded(mangakuResponse: MangakuResponse) {
        onStopProgress()
        ll_reload.visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()
        mangakuResponse.komik?.let { data ->
            rv_komik_genre.visibility = View.VISIBLE
            val list = ArrayList<Any>().also { it.addAll(data) }
            mangakuResponse.pages?.let {
                if (it.next_link.isNullOrEmpty().not())
                    list.add(LoadMoreData(pages = it, isLoading = false))
            }
            komikReleaseAdapter.addRangeData(list)
        }
    }

    /**
     * Existing rows are kept, and only the load-more row's loading flag is reset so the user can
     * tap it again.
     */
    override fun onFailedLoadMoreGenreList(message: String?) {
        onStopProgress()
        komikReleaseAdapter.setLoadingLoadMore(false)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onOffline() {
        Toast.makeText(this, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
    }

    /**
     * Back closes the history overlay only when results have loaded before. Otherwise it leaves
     * the activity.
     */
    override fun onBackPressed() {
        if (rv_search_history.visibility == View.VISIBLE && alreadyItemExists) {
            rv_search_history.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }
}

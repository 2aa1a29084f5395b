/*
 * Shows a paged list of comics for the genre and category passed in the intent, loaded through a
 * presenter that reports back through the MainView callbacks. onCreate wires the adapter's item,
 * reader and load-more clicks, then asks for the first page. onGenreListLoaded replaces the list
 * and onLoadMoreGenreListLoaded appends to it; both add a LoadMoreData footer while the response
 * has a next link. When a HomeCategory extra is present, filter chips rebuild filterUrl one query
 * key at a time and reload the list from its first page.
 */
package org.selsaro.appv4.ui.detail.genre

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.androidnetworking.AndroidNetworking

import kotlinx.android.synthetic.main.activity_genre_list.*

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.KomikReleaseAdapter
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.database.model.HomeCategory
import org.selsaro.appv4.database.model.LoadMoreData
import org.selsaro.appv4.database.model.TextPoint
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.mangaku.MangakuResponse
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.ui.search.SearchActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class GenreListActivity : AppCompatActivity(), GenreListView.MainView {

    /**
     * Lazy, so the intent extra is read on first use inside onCreate; it is null when the extra is
     * absent.
     */
    private val genreData: Genre? by lazy {
        intent.getParcelableExtra<Genre>("selsaro.intent.extra.EXTRA_GENRE")
    }

    private val category: String? by lazy {
        intent.getStringExtra("selsaro.intent.extra.EXTRA_CATEGORY")
    }

    private val homeCategory: HomeCategory? by lazy {
        intent.getParcelableExtra<HomeCategory>("selsaro.intent.extra.EXTRA_HOME_CATEGORY")
    }

    private lateinit var komikReleaseAdapter: KomikReleaseAdapter

    private lateinit var presenter: GenreListView.MainPresenter

    /**
     * Current filter link: setupFilterOptions replaces it with the genre link, and each dialog
     * choice rebuilds it; the presenter only receives it once isFiltered is true.
     */
    private var filterUrl = "https://hehe.selsaro.id/pustaka/"

    /**
     * Set by the first filter change that alters the URL, so the reload button retries the
     * filtered URL instead of the original genre link.
     */
    private var isFiltered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that inflated views
        // pick it up.
        if (PreferencesManager.init(this).isDayNightMode){
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_genre_list)
        presenter = GenreListPresenter(this, this)
        // The reader callback stores a SejarahData entry with the trimmed chapter text; load-more
        // marks the footer as loading and requests the next page, passing an empty string when
        // next_link is null.
        komikReleaseAdapter = KomikReleaseAdapter(onItemClick = {
            val intent = DetailKomikActivity.createIntent(this, it)
            startActivity(intent)
        }, onReaderClick = {
            val link = it.link
            val chapterLink = it.chapter_reader_link
            val name = it.name
            val img = it.img
            val tipe = it.tipe_genre
            val lastChapter = it.chapter_text!!.replace("→","").trim().trim()
            val data = SejarahData(link = link, name = name, img = img, readerLink = chapterLink, tipeGenre = tipe, chapterText = lastChapter)
            val intent = ReaderActivity.createIntent(this, chapterLink!!, data)
            startActivity(intent)
        },onLoadmoreClick = {
            komikReleaseAdapter.setLoadingLoadMore(true)
            val nextLink = it.pages.next_link ?: ""
            presenter.loadMoreGenreList(Utility.selsaroToJson(nextLink, this))
        })
        rv_komik_genre.layoutManager = LinearLayoutManager(this)
        rv_komik_genre.adapter = komikReleaseAdapter
        // Category "manga" with genre text "Action" gives "Manga Action"; with no category the
        // leading space is trimmed, and an empty result falls back to "Komik".
        toolbar.title = "${category?.capitalize() ?: ""} ${genreData?.text}".trim().run {
            return@run if (isEmpty()) "Komik" else this
        }
        toolbar.setNavigationOnClickListener { finish() }
        iv_search.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        // The filter bar is only set up and shown when filter options were passed in.
        if (homeCategory != null) {
            setupFilterOptions()
        }
        ll_reload.setOnClickListener {
            onStartProgress()
            // Once a filter has changed the URL, the retry uses it, converted by
            // Utility.selsaroToJson like every filter request; otherwise it uses the raw genre
            // link.
            presenter.getGenreList(if (isFiltered) Utility.selsaroToJson(filterUrl, this) else genreData?.link, category)
        }
        onStartProgress()
        presenter.getGenreList(genreData?.link, category)
    }

    /**
     * Each chip label is matched from the genre link's query: if the link has orderby=update and
     * an orderby option named update, that option's title is shown. A missing key or an unmatched
     * value leaves the chip's layout text.
     */
    private fun setupFilterOptions(){
        val genreUri = Uri.parse(genreData?.link)
        // The chips change the link's own filters, so the URL starts from it.
        genreData?.link?.let { filterUrl = it }
        val category_name = genreUri.getQueryParameter("category_name")
        val typeText = homeCategory?.category_name.orEmpty().find {
            it.name == category_name
        }?.title
        if (!category_name.isNullOrEmpty() && !typeText.isNullOrEmpty()) {
            tv_filter_type.text = typeText
        }
        val orderby = genreUri.getQueryParameter("orderby")
        val updateText = homeCategory?.orderby.orEmpty().find {
            it.name == orderby
        }?.title
        if (!orderby.isNullOrEmpty() && !updateText.isNullOrEmpty()) {
            tv_filter_update.text = updateText
        }
        val genre = genreUri.getQueryParameter("genre")
        val genre1Text = homeCategory?.genre.orEmpty().find {
            it.name == genre
        }?.title
        if (!genre.isNullOrEmpty() && !genre1Text.isNullOrEmpty()) {
            tv_filter_genre1.text = genre1Text
        }
        val genre2 = genreUri.getQueryParameter("genre2")
        val genre2Text = homeCategory?.genre.orEmpty().find {
            it.name == genre2
        }?.title
        if (!genre2.isNullOrEmpty() && !genre2Text.isNullOrEmpty()) {
            tv_filter_genre2.text = genre2Text
        }
        val status = genreUri.getQueryParameter("status")
        val statusText = homeCategory?.status.orEmpty().find {
            it.name == status
        }?.title
        if (!status.isNullOrEmpty() && !statusText.isNullOrEmpty()) {
            tv_filter_status.text = statusText
        }
        // Genre 1 and genre 2 share one option list but write the different keys genre and genre2.
        tv_filter_update.setOnClickListener {
            val title = getString(R.string.filter_update)
            val options = homeCategory?.orderby.orEmpty()
            showFilterOptionDialog(title,"orderby",options,tv_filter_update)
        }
        tv_filter_genre1.setOnClickListener {
            val title = getString(R.string.filter_genre_1)
            val options = homeCategory?.genre.orEmpty()
            showFilterOptionDialog(title,"genre",options,tv_filter_genre1)
        }
        tv_filter_genre2.setOnClickListener {
            val title = getString(R.string.filter_genre_2)
            val options = homeCategory?.genre.orEmpty()
            showFilterOptionDialog(title,"genre2",options,tv_filter_genre2)
        }
        tv_filter_status.setOnClickListener {
            val title = getString(R.string.filter_status)
            val options = homeCategory?.status.orEmpty()
            showFilterOptionDialog(title,"status",options,tv_filter_status)
        }
        tv_filter_type.setOnClickListener {
            val title = getString(R.string.filter_tipe)
            val options = homeCategory?.category_name.orEmpty()
            showFilterOptionDialog(title,"category_name",options,tv_filter_type)
        }
        scroll_view_filter.visibility = View.VISIBLE
    }

    private fun showFilterOptionDialog(title: String, parentQueryName: String, option: List<TextPoint>, textView: TextView){
        // Snapshot used to tell whether the choice actually changed the URL.
        val old = filterUrl
        // Rows line up with the option list by index, so which maps straight back to the chosen
        // TextPoint; a null title shows as an empty row.
        val choices = option.map { it.title.orEmpty() }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(choices) { dialog, which ->
                dialog.dismiss()
                option.getOrNull(which)?.let {
                    // The new URL starts from the fixed base and copies every key of the current
                    // filterUrl except the one being changed, then appends the chosen value last:
                    // from genre=a&status=b, picking status c gives genre=a&status=c.
                    val uriBuilder = Uri.parse("https://hehe.selsaro.id/pustaka/").buildUpon()
                    val scheme = Uri.parse(filterUrl)
                    /**
                     * jangan lupa tambahin query value lain selain parentQueryName
                     */
                    scheme.queryParameterNames.forEach { queryName ->
                        if (queryName != parentQueryName) {
                            // getQueryParameter returns only the first value, so a repeated key
                            // keeps one value.
                            uriBuilder.appendQueryParameter(queryName,scheme.getQueryParameter(queryName))
                        }
                    }
                    uriBuilder.appendQueryParameter(parentQueryName,it.name)
                    filterUrl = uriBuilder.build().toString()
                    // An option with an empty name shows the dialog title on the chip instead of
                    // its own title.
                    textView.text = if (it.name.isNullOrEmpty()) title else it.title
                }
                // Strings are compared, so picking the value already set still reloads if its key
                // was not last, because the rebuild moves that key to the end.
                if (filterUrl != old) {
                    // Old rows are cleared before the spinner so the first filtered page replaces
                    // them rather than following them.
                    komikReleaseAdapter.clearData()
                    isFiltered = true
                    onStartProgress()
                    presenter.getGenreList(Utility.selsaroToJson(filterUrl, this), category)
                }
            }
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * Hides the empty and reload views so only the spinner shows while a request runs.
     */
    override fun onStartProgress() {
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE
        progress_bar.visibility = View.VISIBLE
    }

    override fun onStopProgress() {
        progress_bar.visibility = View.GONE
    }

    override fun onGenreListLoaded(mangakuResponse: MangakuResponse) {
        onStopProgress()
        ll_reload.visibility = View.GONE
        // Removes the old footer before new rows arrive, so at most one LoadMoreData stays at the
        // end.
        komikReleaseAdapter.removeLoadMore()
        val komiks = mangakuResponse.komik
        // An empty page shows the empty text and leaves the adapter's current rows untouched.
        if (komiks.isNullOrEmpty()) {
            tv_empty.visibility = View.VISIBLE
        } else {
            tv_empty.visibility = View.GONE
            rv_komik_genre.visibility = View.VISIBLE
            val items = ArrayList<Any>()
            items.addAll(komiks)
            if (mangakuResponse.pages != null) {
                val pages = mangakuResponse.pages
                if (!pages.next_link.isNullOrEmpty()) {
                    // For example, 20 comics plus a next link give 21 items, the last being the
                    // footer that triggers loadMoreGenreList.
                    items.add(LoadMoreData(pages))
                }
            }
            komikReleaseAdapter.setData(items)
        }
    }

    /**
     * The message is not shown; only the reload button appears.
     */
    override fun onFailedLoadedGenreList(message: String?) {
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
    }

    override fun onLoadMoreGenreListLoaded(mangakuResponse: MangakuResponse) {
        onStopProgress()
        ll_reload.visibility = View.GONE
        // If komik is null nothing is appended, and since the footer is already removed, paging
        // stops there.
        komikReleaseAdapter.removeLoadMore()
        mangakuResponse.komik?.let {
            rv_komik_genre.visibility = View.VISIBLE
            val items = ArrayList<Any>()
            items.addAll(it)
            if (!mangakuResponse.pages?.next_link.isNullOrEmpty()) items.add(LoadMoreData(pages = mangakuResponse.pages!!))
            komikReleaseAdapter.addRangeData(items)
        }
    }

    override fun onFailedLoadMoreGenreList(message: String?) {
        onStopProgress()
        // Turns off the footer's loading state so the user can tap it again.
        komikReleaseAdapter.setLoadingLoadMore(false)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onOffline() {
        // Handled like a failed first load, with a toast added.
        Toast.makeText(this, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Cancels pending AndroidNetworking requests that carry this tag before the activity is
        // destroyed.
        AndroidNetworking.forceCancel("fan.get.genre.list")
        super.onDestroy()
    }

    companion object {
        /**
         * The extra keys must match the ones read by the lazy properties; leaving homeCategory
         * null means no filter bar.
         */
        fun createIntent(
            context: Context,
            genre: Genre,
            category: String?,
            homeCategory: HomeCategory? = null
        ): Intent {
            return Intent(context, GenreListActivity::class.java).apply {
                putExtra("selsaro.intent.extra.EXTRA_GENRE", genre)
                putExtra("selsaro.intent.extra.EXTRA_CATEGORY", category)
                putExtra("selsaro.intent.extra.EXTRA_HOME_CATEGORY",homeCategory)
            }
        }
    }

}

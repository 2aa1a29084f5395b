/*
 * Builds the app's home screen. onViewCreated wires click handlers, one RecyclerView adapter per
 * section, the notification badge, the reading-history observer and the theme toggle, and then
 * calls fetchHome. fetchHome shows progress and triggers HomePresenter, which holds this fragment
 * as its view. Results come back through onWallLoaded, onFailedLoaded or onOffline: these fill
 * each section's adapter and unhide its card, or show the reload and offline panels. Reader
 * launches go through an activity-result launcher whose callback drives the in-app review flow.
 * The filter dialogs and the submit button share one filter address string, which collects query
 * parameters between choices.
 */
package org.selsaro.appv4.ui.home

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import kotlin.math.ceil

import org.selsaro.appv4.BuildConfig
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ContinueSelsaroAdapter
import org.selsaro.appv4.adapter.CrazyUpSelsaroAdapter
import org.selsaro.appv4.adapter.GenreSelsaroAdapter
import org.selsaro.appv4.adapter.HotSelsaroAdapter
import org.selsaro.appv4.adapter.RekomendasiSelsaroAdapter
import org.selsaro.appv4.adapter.TrendingAdapter
import org.selsaro.appv4.adapter.UpdateSelsaroAdapter
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.database.model.HomeCategory
import org.selsaro.appv4.database.model.HomeGenre
import org.selsaro.appv4.database.model.HomeStatus
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.database.model.TextPoint
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.database.sejarah.SejarahViewModel
import org.selsaro.appv4.ui.daftar.DaftarKomikActivity
import org.selsaro.appv4.ui.detail.genre.GenreListActivity
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.popular.PopularActivity
import org.selsaro.appv4.ui.profile.faq.FAQActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.ui.search.SearchActivity
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import org.selsaro.appv4.utils.Utility.getColorFromAttr
import org.selsaro.appv4.utils.Utility.setMargins
import org.selsaro.appv4.utils.Utility.setOnClickTrampoline
import org.selsaro.appv4.utils.intLiveData

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

/**
 * Implements the presenter's MainView callbacks and the host's HomeListener. The host activity
 * must also implement HomeView.TabListener, because onAttach casts to it.
 */
class HomeFragment : Fragment(), HomeView.MainView, HomeView.HomeListener {

    /**
     * Every adapter is lateinit and assigned in onViewCreated. Reading one before that throws
     * UninitializedPropertyAccessException, so presenter callbacks must not arrive before the view
     * is built.
     */
    private lateinit var hotSelsaroAdapter: HotSelsaroAdapter
    /**
     * Same adapter class as the hot list, but filled from the response's projek section.
     */
    private lateinit var projectsSelsaroAdapter: HotSelsaroAdapter
    private lateinit var crazyUpSelsaroAdapter: CrazyUpSelsaroAdapter
    private lateinit var updateSelsaroAdapter: UpdateSelsaroAdapter
    private lateinit var genreRomantisAdapter: GenreSelsaroAdapter
    private lateinit var genreIsekaiAdapter: GenreSelsaroAdapter
    private lateinit var genreFantasiAdapter: GenreSelsaroAdapter
    private lateinit var statusNewAdapter: GenreSelsaroAdapter
    private lateinit var statusEndAdapter: GenreSelsaroAdapter
    private lateinit var rekomendasiSelsaroAdapter: RekomendasiSelsaroAdapter
    /**
     * Filled from the reading-history LiveData, never from the home response.
     */
    private lateinit var lanjutkanAdapter: ContinueSelsaroAdapter

    /**
     * Bound to the bell icon in onViewCreated. Its text follows the stored notification count.
     */
    private lateinit var notificationBadge: Badge

    /**
     * Assigned in onAttach from the host context. Only the bell and download buttons use it.
     */
    private lateinit var tabListener: HomeView.TabListener
    private lateinit var presenter : HomeView.MainPresenter
    private lateinit var sejarahVM: SejarahViewModel
    /**
     * Created in onAttach. The review view model's factory reads it, so reviewViewModel must not
     * be touched before onAttach runs.
     */
    lateinit var reviewManager: ReviewManager
    /**
     * Built lazily on first access, using a store from HomeActivityViewModelStore and a factory
     * around reviewManager. The first access is in onViewCreated or in the result callback, and
     * both come after onAttach.
     */
    val reviewViewModel by createViewModelLazy(ReviewViewModel::class, HomeActivityViewModelStore(this), factoryProducer = { ReviewViewModelProviderFactory(reviewManager) })

    /**
     * Filter options from the last response. It stays null until a response arrives, so before
     * that the filter dialogs list nothing and submit passes null.
     */
    private var homeCategory : HomeCategory? = null
    /**
     * Replaced from the response's genre section on each load.
     */
    var homeGenre : HomeGenre? = null
    /**
     * Replaced from the response's status section on each load.
     */
    var homeStatus : HomeStatus? = null
    /**
     * Number of trending rows per page, not counting the first trending item, which gets its own
     * card; onWallLoaded shows the paging arithmetic.
     */
    private val trendingSlice = 5

    /**
     * Counts consecutive parse-error retries in onFailedLoaded. It goes back to 0 when retries
     * give up, on other errors and when offline.
     */
    private var retry = 0

    /**
     * The library filter address. It starts with no query and gains one parameter per dialog
     * choice; a choice replaces any earlier value of the same parameter.
     */
    private var filterUrl : String = "https://library.example/pustaka/"
    /**
     * Registered as a property initializer, because result launchers must be registered before the
     * fragment is started. gotoChapter launches the reader through it, so the reader's result
     * arrives here.
     */
    private val startForResultAppReview =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            when (it.resultCode) {
                // This result code asks for the store listing. It is opened with a view intent
                // pinned to the store package, and then isReview=false and a new next-request time
                // are saved.
                StartForResultAppReview.RESULT_CODE_IN_APP_REVIEW -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("${BuildConfig.ACTION_VIEW_URL}${BuildConfig.APP_PACKAGE}")
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                    reviewViewModel.updatePreferences(isReview = false, nextRequestTime = 1_814_400L)
                }
                // A full review result needs no action here.
                StartForResultAppReview.RESULT_CODE_FULL_REVIEW -> {

                }
                // Back from the reader: the in-app review, when one is due.
                else -> ReviewResultCallback(this).onActivityResult(it)
            }
        }

    /**
     * Registers with the host as HomeListener when the host is MainActivity. The as? cast makes
     * this a no-op for any other host.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as? MainActivity)?.setHomeListener(this)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter is created before any handler below can call fetchHome, and before the
        // final fetchHome at the end of this method.
        presenter = HomePresenter(requireContext(), this)

        Utility.setTextViewToArialFont(view.findViewById(R.id.tv_title), requireContext())

        view.findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            startActivity(Intent(context, SearchActivity::class.java))
        }

        view.findViewById<ImageView>(R.id.iv_bell).setOnClickListener {
            tabListener.visitNotification()
        }

        // The badge is attached to the bell icon at its top-end corner, with a small text size and
        // no shadow.
        notificationBadge = QBadgeView(requireContext())
            .bindTarget(view.findViewById(R.id.iv_bell))
            .setBadgeGravity(Gravity.END or Gravity.TOP)
            .setGravityOffset(4.0f,true)
            .setBadgeTextSize(10.0f, true)
            .setShowShadow(false)

        val pm = PreferencesManager.init(requireContext())

        // Warms up a review request early only when preferences say a review should be launched.
        if (pm.shouldLaunchReview) {
            reviewViewModel.preWarmReview()
        }

        // Observed with viewLifecycleOwner, so the observer is removed with the view. A count
        // above 0 shows the number, for example 3 shows "3"; 0 or less passes null text instead.
        pm.prefs.intLiveData("pref_total_notifikasi", 0)
            .observe(viewLifecycleOwner) {
                notificationBadge.setBadgeText(if (it > 0) it.toString() else null)
            }

        // The shortcut rows use setOnClickTrampoline instead of a plain click listener.
        view.findViewById<LinearLayout>(R.id.terms_shortcut).setOnClickTrampoline {
            startActivity(FAQActivity.createIntent(requireContext(), "Terms of Service", 1))
        }

        // Each top shortcut opens the genre list for one fixed listing address, converted by
        // selsaroToJson, with null as the third argument.
        view.findViewById<LinearLayout>(R.id.top_hots).setOnClickTrampoline {
            startActivity(
                GenreListActivity.createIntent(
                    requireContext(),
                    Genre("Hot", Utility.selsaroToJson("https://comics.example/other/hot/?orderby=modified", requireContext())),
                    null
                )
            )
        }

        view.findViewById<LinearLayout>(R.id.top_recomended).setOnClickTrampoline {
            startActivity(
                GenreListActivity.createIntent(
                    requireContext(),
                    Genre("Rekomendasi", Utility.selsaroToJson("https://comics.example/other/rekomendasi/?orderby=modified", requireContext())),
                    null
                )
            )
        }

        view.findViewById<LinearLayout>(R.id.top_colors).setOnClickTrampoline {
            startActivity(
                GenreListActivity.createIntent(
                    requireContext(),
                    Genre("Berwarna", Utility.selsaroToJson("https://comics.example/other/berwarna/?orderby=modified", requireContext())),
                    null
                )
            )
        }

        view.findViewById<LinearLayout>(R.id.comics_list).setOnClickTrampoline {
            startActivity(Intent(requireContext(), DaftarKomikActivity::class.java))
        }

        view.findViewById<LinearLayout>(R.id.top_comics).setOnClickTrampoline {
            startActivity(Intent(requireContext(), PopularActivity::class.java))
        }

        // The popular row is shown only when openEcchi is exactly true; null counts as false.
        view.findViewById<LinearLayout>(R.id.top_comics).visibility = if (pm.openEcchi == true) View.VISIBLE else View.GONE

        // The first callback opens the comic detail for a link. The second opens a chapter through
        // gotoChapter.
        hotSelsaroAdapter = HotSelsaroAdapter(
            {
                gotoDetail(it)
            },
            {
                gotoChapter(it)
            }
        )

        view.findViewById<RecyclerView>(R.id.rv_hot_selsaro).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = hotSelsaroAdapter
        }

        projectsSelsaroAdapter = HotSelsaroAdapter(
            {
                gotoDetail(it)
            },
            {
                gotoChapter(it)
            }
        )

        view.findViewById<RecyclerView>(R.id.rv_projects_selsaro).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = projectsSelsaroAdapter
        }

        crazyUpSelsaroAdapter = CrazyUpSelsaroAdapter {
            gotoDetail(it)
        }
        view.findViewById<RecyclerView>(R.id.rv_crazy_selsaro).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = crazyUpSelsaroAdapter
        }

        updateSelsaroAdapter = UpdateSelsaroAdapter(
            {
                gotoDetail(it)
            },
            {
                gotoChapter(it)
            }
        )

        view.findViewById<RecyclerView>(R.id.rv_terbaru_selsaro).apply {
            // The latest-updates list is a two-column grid; the other lists here are horizontal or
            // vertical rows.
            layoutManager = GridLayoutManager(requireContext(), 2)
            adapter = updateSelsaroAdapter
        }

        // Genre and status items carry a nullable link, so tapping an item whose link is null does
        // nothing.
        genreFantasiAdapter = GenreSelsaroAdapter {
            it.link?.let { link ->
                gotoDetail(link)
            }
        }

        view.findViewById<RecyclerView>(R.id.rv_genre_fantasi).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = genreFantasiAdapter
        }

        genreIsekaiAdapter = GenreSelsaroAdapter {
            it.link?.let { link ->
                gotoDetail(link)
            }
        }

        view.findViewById<RecyclerView>(R.id.rv_genre_isekai).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = genreIsekaiAdapter
        }

        genreRomantisAdapter = GenreSelsaroAdapter {
            it.link?.let { link ->
                gotoDetail(link)
            }
        }

        view.findViewById<RecyclerView>(R.id.rv_genre_romantis).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = genreRomantisAdapter
        }

        statusEndAdapter = GenreSelsaroAdapter {
            it.link?.let { link ->
                gotoDetail(link)
            }
        }

        view.findViewById<RecyclerView>(R.id.rv_status_end).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = statusEndAdapter
        }

        statusNewAdapter = GenreSelsaroAdapter {
            it.link?.let { link ->
                gotoDetail(link)
            }
        }

        view.findViewById<RecyclerView>(R.id.rv_status_new).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = statusNewAdapter
        }

        // The recommendation list is vertical and only opens details; it has no chapter callback.
        rekomendasiSelsaroAdapter = RekomendasiSelsaroAdapter {
            gotoDetail(it)
        }

        view.findViewById<RecyclerView>(R.id.rv_rekomendasi).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = rekomendasiSelsaroAdapter
        }

        lanjutkanAdapter = ContinueSelsaroAdapter(
            {
                gotoDetail(it)
            },
            {
                gotoChapter(it)
            }
        )

        view.findViewById<RecyclerView>(R.id.rv_lanjutkan).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = lanjutkanAdapter
        }

        // The continue list takes its cover host from preferences, unlike the other adapters.
        lanjutkanAdapter.hostImage = pm.hostCoverLocal

        // Each filter label opens a dialog for one query parameter. The options are read from
        // homeCategory at click time, so they reflect the latest load.
        view.findViewById<TextView>(R.id.tv_filter_update).setOnClickListener {
            showFilterOptionDialog(
                getString(R.string.filter_update),
                "orderby",
                homeCategory?.orderby?: emptyList(),
                view.findViewById(R.id.tv_filter_update)
            )
        }

        view.findViewById<TextView>(R.id.tv_filter_genre1).setOnClickListener {
            showFilterOptionDialog(
                getString(R.string.filter_genre_1),
                "genre",
                homeCategory?.genre?: emptyList(),
                view.findViewById(R.id.tv_filter_genre1)
            )
        }

        // The second genre filter uses the same genre options but writes its own parameter name,
        // genre2.
        view.findViewById<TextView>(R.id.tv_filter_genre2).setOnClickListener {
            showFilterOptionDialog(
                getString(R.string.filter_genre_2),
                "genre2",
                homeCategory?.genre?: emptyList(),
                view.findViewById(R.id.tv_filter_genre2)
            )
        }

        view.findViewById<TextView>(R.id.tv_filter_type).setOnClickListener {
            showFilterOptionDialog(
                getString(R.string.filter_tipe),
                "category_name",
                homeCategory?.category_name?: emptyList(),
                view.findViewById(R.id.tv_filter_type)
            )
        }

        view.findViewById<TextView>(R.id.tv_filter_status).setOnClickListener {
            showFilterOptionDialog(
                getString(R.string.filter_status),
                "status",
                homeCategory?.status?: emptyList(),
                view.findViewById(R.id.tv_filter_status)
            )
        }

        // Opens the library list with the filter address as it stands, together with the current
        // homeCategory.
        view.findViewById<TextView>(R.id.tv_filter_submit).setOnClickTrampoline {
            startActivity(GenreListActivity.createIntent(
                requireContext(),
                Genre(getString(R.string.perpustakaan_selsaro), Utility.selsaroToJson(filterUrl, requireContext())),
                null,
                homeCategory
            ))
        }

        // One slide-down animation is loaded once and shared by all five tab listeners.
        val animDown = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_down)

        view.findViewById<AppCompatTextView>(R.id.tv_tab_fantasi).setOnClickListener(FantasiTabListener(this, animDown))
        view.findViewById<AppCompatTextView>(R.id.tv_tab_isekai).setOnClickListener(IsekaiTabListener(this, animDown))
        view.findViewById<AppCompatTextView>(R.id.tv_tab_romantis).setOnClickListener(RomantisTabListener(this, animDown))
        view.findViewById<AppCompatTextView>(R.id.tv_tab_end).setOnClickListener(StatusEndTabListener(this, animDown))
        view.findViewById<AppCompatTextView>(R.id.tv_tab_new).setOnClickListener(NewTabClickListener(this, animDown))

        // Scoped to this fragment, so the history view model is kept only as long as the fragment
        // is.
        sejarahVM = ViewModelProvider(this).get(SejarahViewModel::class.java)
        // Each history row becomes a KomikBaru. tipeGenre is split on spaces and only the first
        // two words are kept, so "X Y Z" gives X and Y and a single word leaves the second slot
        // null. A null or empty history clears the list and shows the empty text.
        sejarahVM.sejarahToHome.observe(viewLifecycleOwner) { data ->
            if (data != null && data.isNotEmpty()) {
                lanjutkanAdapter.setData(
                    data.map {
                        KomikBaru(
                            it.name,
                            it.link,
                            it.img,
                            "",
                            it.chapterText,
                            it.readerLink,
                            it.tipeGenre?.split(" ")?.getOrNull(0),
                            "",
                            "",
                            it.tipeGenre?.split(" ")?.getOrNull(1)
                        )
                    }
                )
                view.findViewById<AppCompatTextView>(R.id.tv_lanjutkan_empty).visibility = View.GONE
            } else {
                lanjutkanAdapter.setData(emptyList())
                view.findViewById<AppCompatTextView>(R.id.tv_lanjutkan_empty).visibility = View.VISIBLE
            }
        }

        // A swipe refresh reloads through fetchHome, and onStartProgress then keeps the extra
        // progress bar hidden.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            fetchHome()
        }

        // The mode is read once here. The click handler toggles this captured value, which stays
        // correct because the activity is recreated right after the toggle.
        val isDayNight = pm.isDayNightMode
        if (isDayNight) {
            view.findViewById<FloatingActionButton>(R.id.fab_dark_mode).setImageResource(R.drawable.ic_lamp)
        } else {
            view.findViewById<FloatingActionButton>(R.id.fab_dark_mode).setImageResource(R.drawable.ic_sleep_mode)
        }
        // The button is hidden, the flipped mode is saved and applied app-wide, and then recreate
        // rebuilds the activity and this fragment with the new theme.
        view.findViewById<FloatingActionButton>(R.id.fab_dark_mode).setOnClickListener {
            view.findViewById<FloatingActionButton>(R.id.fab_dark_mode).hide()
            pm.isDayNightMode = !isDayNight
            MainApp.getInstance().setNightMode(!isDayNight)
            requireActivity().recreate()
        }

        // Shown here, but fetchHome at the end of this method hides it again through
        // onStartProgress until the load finishes.
        view.findViewById<FloatingActionButton>(R.id.fab_dark_mode).show()
        // The reload button's behavior lives in ReloadFabClickListener, which receives this
        // fragment.
        view.findViewById<FloatingActionButton>(R.id.fab_reload).setOnClickListener(ReloadFabClickListener(this))

        view.findViewById<LinearLayout>(R.id.ll_reload).setOnClickListener {
            fetchHome()
        }

        view.findViewById<Button>(R.id.btn_download).setOnClickListener {
            tabListener.visitDownload()
        }

        // Hides the offline panel that onOffline showed, then fetches again.
        view.findViewById<Button>(R.id.btn_retry).setOnClickListener {
            view.findViewById<LinearLayout>(R.id.ll_offline).visibility = View.GONE
            fetchHome()
        }

        // First load. It runs only after every adapter and listener above is set, since the
        // callbacks write into them.
        fetchHome()

    }

    /**
     * Shows progress first, then triggers the presenter's getWallHome member. Results arrive
     * through the MainView callbacks below.
     */
    fun fetchHome() {
        onStartProgress()
        presenter.getWallHome
    }

    private fun gotoDetail(link: String) {
        startActivity(DetailKomikActivity.createIntent(requireContext(), link))
    }

    /**
     * Packs the item into a SejarahData for the reader and launches the reader only when linkbaru
     * is non-null. Otherwise the tap does nothing and the data is dropped.
     */
    fun gotoChapter(komikBaru: KomikBaru) {
        val link = komikBaru.link
        val linkBaru = komikBaru.linkbaru
        val name = komikBaru.name
        val img = komikBaru.img
        // Joins tipe and genre with a space and trims, so a missing half leaves no stray space and
        // both null give an empty string. The history observer splits this value back into two
        // words.
        val genre = "${komikBaru.tipe?: ""} ${komikBaru.genre?: ""}".trim()
        // A null baru is saved as an empty string. The arrow is stripped
        // before the text is saved as chapterText.
        val baru = (komikBaru.baru?.replace("→", "") ?: "").trim().trim()
        val data = SejarahData(
            link = link,
            readerLink = linkBaru,
            name = name,
            img = img,
            tipeGenre = genre,
            chapterText = baru
        )
        // The reader opens at linkbaru. It is launched through the result launcher so that
        // returning from the reader reaches the review callback.
        val reader = komikBaru.linkbaru
        if (reader != null) {
            startForResultAppReview.launch(
                ReaderActivity.createIntent(requireContext(), reader, data)
            )
        }
    }

    /**
     * Rebuilds filterUrl from the fixed base address: every old parameter except parentQueryName
     * is copied, then the chosen option is appended. For example, with genre=a&status=b, picking
     * genre c gives status=b&genre=c. The label shows the dialog title when the option name is
     * null or empty, otherwise the option's title.
     */
    private fun showFilterOptionDialog(title: String, parentQueryName: String, option: List<TextPoint>, textView: TextView) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setItems(option.map { it.title }.toTypedArray()) { di, i ->
                di.dismiss()
                // getOrNull returns null for an index outside the list, so such a pick changes
                // nothing.
                option.getOrNull(i)?.let {
                    val urlBuilder = Uri.parse("https://library.example/pustaka/").buildUpon()
                    val oldUri = Uri.parse(filterUrl)
                    // queryParameterNames yields each name once, and getQueryParameter returns
                    // only the first value for a name, so repeated names collapse to one.
                    oldUri.queryParameterNames.forEach { queryName ->
                        if (queryName != parentQueryName) {
                            urlBuilder.appendQueryParameter(queryName, oldUri.getQueryParameter(queryName))
                        }
                    }
                    urlBuilder.appendQueryParameter(parentQueryName, it.name)
                    filterUrl = urlBuilder.build().toString()
                    textView.text = if (it.name.isNullOrEmpty()) title else it.title
                }
            }
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * Hides both floating buttons and the reload row. The progress bar appears only when no swipe
     * refresh is running, so only one spinner is on screen.
     */
    override fun onStartProgress() {
        requireView().findViewById<FloatingActionButton>(R.id.fab_reload)?.hide()
        requireView().findViewById<FloatingActionButton>(R.id.fab_dark_mode)?.hide()
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        }
    }

    /**
     * Undoes onStartProgress: shows both floating buttons, ends a swipe refresh if one is running
     * and hides the progress bar. It leaves the reload row to onFailedLoaded.
     */
    override fun onStopProgress() {
        requireView().findViewById<FloatingActionButton>(R.id.fab_reload)?.show()
        requireView().findViewById<FloatingActionButton>(R.id.fab_dark_mode)?.show()
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        }
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    override fun onWallLoaded(homeResponse: HomeResponse?) {
        onStopProgress()
        homeResponse?.let { data ->
            val trending = data.trending?.isi
            // The trending part is filled only when the trending list is non-null and not empty.
            // The other sections are filled regardless.
            run {
                if (trending != null && trending.isNotEmpty()) {
                    trending[0].img?.let {
                        // The query string is cut from the image address before loading.
                        ImageUtil.fromUrl(requireContext(), it.split("?")[0], requireView().findViewById(R.id.iv_komik_once))
                    }
                    requireView().findViewById<AppCompatTextView>(R.id.tv_star_rate_once).text = " ✪ ${trending[0].rank} "
                    // The word chapter is removed in any letter case and the rest is trimmed, so
                    // "Chapter 12" becomes "12".
                    requireView().findViewById<AppCompatTextView>(R.id.tv_title_once).text = "${trending[0].name} ${trending[0].chapter_text?.replace("chapter", "", true)?.trim()}"
                    requireView().findViewById<AppCompatTextView>(R.id.tv_upd_once).text = "${trending[0].view?: ""} · ${trending[0].time?: ""}"
                    // The first trending item gets its own card. Its click handler receives the
                    // whole list, this fragment and the response.
                    requireView().findViewById<CardView>(R.id.cv_once).setOnClickListener(TrendingItemClickListener(trending, this, data))
                    requireView().findViewById<ConstraintLayout>(R.id.constraint_once).visibility = View.VISIBLE
                    // Items after the first are split into pages of trendingSlice. For example, 12
                    // items give loop = ceil(11/5) = 3 pages covering indexes 1-5, 6-10 and 11,
                    // labelled 2-6, 7-11 and 12-12.
                    if (trending.size > 1) {
                        val loop = ceil((trending.size - 1).toFloat() / trendingSlice).toInt()
                        // Old pages and buttons are removed first, so a reload does not stack a
                        // second set.
                        requireView().findViewById<FrameLayout>(R.id.frame_trending).removeAllViews()
                        requireView().findViewById<LinearLayout>(R.id.ll_trending_button).removeAllViews()
                        for(i in 0 until loop) {
                            val trendingAdapter = TrendingAdapter {
                                // Trending rows are turned into KomikBaru so that they reach the
                                // reader through the same gotoChapter path as the other lists.
                                gotoChapter(KomikBaru(it.name, it.link_series, it.img, "", it.chapter_text, it.link, it.type, it.time, "", ""))
                            }
                            val recyclerTrending = RecyclerView(requireContext()).apply {
                                layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                // Nested scrolling is turned off so that the outer scroll view
                                // does the scrolling.
                                isNestedScrollingEnabled = false
                                overScrollMode = View.OVER_SCROLL_NEVER
                                layoutManager = LinearLayoutManager(requireContext())
                                setBackgroundColor(requireContext().getColorFromAttr(R.attr.dayNightColor))
                                adapter = trendingAdapter
                            }
                            // Each page is inserted at index 0, so later pages sit below earlier
                            // ones in the frame's drawing order.
                            requireView().findViewById<FrameLayout>(R.id.frame_trending).addView(recyclerTrending, 0)

                            // Page i starts after the first item: i=0 starts at index 1 and i=1 at
                            // index 6.
                            val start = (trendingSlice * i) + 1
                            // The last page ends at trending.size; every other page takes exactly
                            // trendingSlice items.
                            val end = if (i == loop - 1) (start + (trending.size - start)) else (start + trendingSlice)

                            // subList throws on a range outside the list; in that case the page
                            // gets an empty list.
                            try {
                                trendingAdapter.setData(trending.subList(start, end))
                            } catch (e: Exception) {
                                trendingAdapter.setData(emptyList())
                            }

                            // The font is loaded from assets again for each page.
                            val typeface = Typeface.createFromAsset(requireContext().assets, "Nunito-SemiBold.ttf")

                            // Each page gets an equal-weight label in the button row. Its click
                            // listener receives the page index, the page count, the list, the
                            // typeface and this fragment.
                            val buttonLeft = AppCompatTextView(requireContext()).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1f
                                )
                                gravity = Gravity.CENTER
                                setPadding(
                                    0,
                                    resources.getDimension(R.dimen._8sdp).toInt(),
                                    0,
                                    resources.getDimension(R.dimen._8sdp).toInt()
                                )
                                setMargins(
                                    resources.getDimension(R.dimen._2sdp).toInt(),
                                    0,
                                    resources.getDimension(R.dimen._2sdp).toInt(),
                                    0
                                )
                                setTextColor(requireContext().getColorFromAttr(R.attr.greyDarkColor))
                                background = ContextCompat.getDrawable(requireContext(), R.drawable.ripple_tab)
                                text = "${start + 1}-${if (i == loop - 1) (start + (trending.size - start)) else (start + trendingSlice)}"
                                setTypeface(typeface)
                                isClickable = true
                                isFocusable = true
                                setOnClickListener(TrendingTabClickListener(trendingSlice, i, loop, trending, typeface, this@HomeFragment, data))
                            }
                            requireView().findViewById<LinearLayout>(R.id.ll_trending_button).addView(buttonLeft)

                        }

                        requireView().findViewById<FrameLayout>(R.id.frame_trending).visibility = View.VISIBLE
                        // Clicking the first label after all pages are built selects page one
                        // through its listener.
                        if (requireView().findViewById<LinearLayout>(R.id.ll_trending_button).childCount > 0) {
                            requireView().findViewById<LinearLayout>(R.id.ll_trending_button).getChildAt(0)
                                .performClick()
                        }
                        requireView().findViewById<View>(R.id.line_trending).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_trending_button).visibility = View.VISIBLE

                    }

                }
                // The continue card is shown on every non-null response, because its content comes
                // from history instead.
                requireView().findViewById<CardView>(R.id.cv_lanjutkan).visibility = View.VISIBLE

                requireView().findViewById<AppCompatTextView>(R.id.tv_title_hot).text = data.hot_baru?.title
                // Each list section fills its adapter and shows its card only when its list is
                // non-empty. Titles are set either way, and become null when the section is
                // missing.
                if (data.hot_baru?.isi?.isNotEmpty() == true) {
                    hotSelsaroAdapter.setData(data.hot_baru.isi)
                    requireView().findViewById<CardView>(R.id.cv_hot).visibility = View.VISIBLE
                }

                requireView().findViewById<AppCompatTextView>(R.id.tv_title_crazy).text = data.crazy?.title
                if (data.crazy?.isi?.isNotEmpty() == true) {
                    crazyUpSelsaroAdapter.setData(data.crazy.isi)
                    requireView().findViewById<RelativeLayout>(R.id.layout_home_crazy).visibility = View.VISIBLE
                }
                // The more link reads this response's section. A null more address makes the tap
                // do nothing.
                requireView().findViewById<AppCompatTextView>(R.id.tv_crazy_more).setOnClickListener {
                    data.crazy?.more?.let { param ->
                        startActivity(
                            GenreListActivity.createIntent(
                                requireContext(),
                                Genre(data.crazy.title, Utility.selsaroToJson(param, requireContext())),
                                null
                            )
                        )
                    }
                }

                // setupDefaultOption runs on the categories before they are stored for the filter
                // dialogs and the library card is shown.
                if (data.kategori != null) {
                    data.kategori.setupDefaultOption()
                    homeCategory = data.kategori
                    requireView().findViewById<CardView>(R.id.cv_library).visibility = View.VISIBLE
                }

                requireView().findViewById<AppCompatTextView>(R.id.tv_title_projects).text = data.projek?.title
                if (data.projek?.isi?.isNotEmpty() == true) {
                    projectsSelsaroAdapter.setData(data.projek.isi)
                    requireView().findViewById<CardView>(R.id.cv_projects).visibility = View.VISIBLE
                }
                requireView().findViewById<AppCompatTextView>(R.id.tv_projects_more).setOnClickListener {
                    data.projek?.more?.let { param ->
                        startActivity(
                            GenreListActivity.createIntent(
                                requireContext(),
                                Genre(data.projek.title, Utility.selsaroToJson(param, requireContext())),
                                null
                            )
                        )
                    }
                }

                // The information card comes from the stored configuration, not from the response.
                // Its HTML is rendered with clickable, blue-tinted links.
                val informasi = PreferencesManager.init(requireContext()).konfiguration?.informasi
                if (informasi != null) {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_informasi).text = HtmlCompat.fromHtml(informasi, 0)
                    requireView().findViewById<AppCompatTextView>(R.id.tv_informasi).movementMethod = LinkMovementMethod.getInstance()
                    requireView().findViewById<AppCompatTextView>(R.id.tv_informasi).setLinkTextColor(ContextCompat.getColor(requireContext(), R.color.like_blue))
                    requireView().findViewById<CardView>(R.id.cv_informasi).visibility = View.VISIBLE
                }

                requireView().findViewById<AppCompatTextView>(R.id.tv_title_terbaru).text = data.terbaru?.title
                if (data.terbaru?.isi?.isNotEmpty() == true) {
                    updateSelsaroAdapter.setData(data.terbaru.isi)
                    requireView().findViewById<CardView>(R.id.cv_terbaru).visibility = View.VISIBLE
                }

                requireView().findViewById<AppCompatTextView>(R.id.tv_title_genre).text = data.genre?.title
                // Stored for the genre tab listeners' use; the adapters below are filled only for
                // tabs whose list is non-null.
                homeGenre = data.genre
                requireView().findViewById<AppCompatTextView>(R.id.tv_tab_fantasi).text = data.genre?.fantasi?.title
                data.genre?.fantasi?.isi?.let { isi ->
                    genreFantasiAdapter.setData(isi)
                }
                requireView().findViewById<AppCompatTextView>(R.id.tv_tab_isekai).text = data.genre?.isekai?.title
                data.genre?.isekai?.isi?.let { isi ->
                    genreIsekaiAdapter.setData(isi)
                }
                requireView().findViewById<AppCompatTextView>(R.id.tv_tab_romantis).text = data.genre?.romantis?.title
                data.genre?.romantis?.isi?.let { isi ->
                    genreRomantisAdapter.setData(isi)
                }
                // This re-selects the first genre tab on every load, so the selection, animation
                // and the "more" button's target are set again.
                requireView().findViewById<AppCompatTextView>(R.id.tv_tab_fantasi).performClick()
                requireView().findViewById<CardView>(R.id.cv_genre).visibility = View.VISIBLE

                requireView().findViewById<AppCompatTextView>(R.id.tv_title_status).text = data.status?.title
                homeStatus = data.status
                requireView().findViewById<AppCompatTextView>(R.id.tv_tab_end).text = data.status?.tamat?.title
                data.status?.tamat?.isi?.let { isi ->
                    statusEndAdapter.setData(isi)
                }
                requireView().findViewById<AppCompatTextView>(R.id.tv_tab_new).text = data.status?.baru?.title
                data.status?.baru?.isi?.let { isi ->
                    statusNewAdapter.setData(isi)
                }
                // As with the genre tabs, the finished-status tab is clicked on every load so that
                // its selection is set again.
                requireView().findViewById<AppCompatTextView>(R.id.tv_tab_end).performClick()
                requireView().findViewById<CardView>(R.id.cv_status).visibility = View.VISIBLE

                // The title, caption and list are shown together, and only when the list is
                // non-empty.
                data.rekomendasi?.isi?.let { isi ->
                    if (isi.isNotEmpty()) {
                        requireView().findViewById<AppCompatTextView>(R.id.tv_title_rekomendasi).text = data.rekomendasi.title
                        requireView().findViewById<AppCompatTextView>(R.id.tv_caption_rekomendasi).text = data.rekomendasi.desc
                        rekomendasiSelsaroAdapter.setData(isi)
                        requireView().findViewById<AppCompatTextView>(R.id.tv_title_rekomendasi).visibility = View.VISIBLE
                        requireView().findViewById<AppCompatTextView>(R.id.tv_caption_rekomendasi).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.rv_rekomendasi).visibility = View.VISIBLE
                    }
                }
            }

        }
    }

    /**
     * requestCancelledError returns at once, changing neither progress nor panels. parseError is
     * retried quietly: at retry 0 or 1 it refetches and counts up, and on the third parse error it
     * stops progress, shows a toast, resets the count and, if the hot card is not visible, shows
     * the reload row. Any other message stops progress, shows a toast (with Unknown Error for
     * null) and resets the count.
     */
    override fun onFailedLoaded(message: String?) {
        when(message) {
            "requestCancelledError" -> return
            "parseError" -> {
                if (retry < 2) {
                    fetchHome()
                    retry++
                } else {
                    onStopProgress()
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                    retry = 0
                    if (requireView().findViewById<CardView>(R.id.cv_hot).visibility != View.VISIBLE) {
                        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                onStopProgress()
                Toast.makeText(requireContext(), message?: "Unknown Error", Toast.LENGTH_SHORT).show()
                retry = 0
            }
        }
        // For errors other than parseError, the reload row appears only when no content is shown
        // yet; the hot card's visibility is used as that sign.
        if (requireView().findViewById<CardView>(R.id.cv_hot).visibility != View.VISIBLE && message != "parseError") {
            requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.VISIBLE
        }
    }

    /**
     * Resets retries, ends a running swipe refresh, hides the progress bar and shows the offline
     * panel. The floating buttons stay as onStartProgress left them.
     */
    override fun onOffline() {
        retry = 0
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        }
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_offline).visibility = View.VISIBLE
    }

    /**
     * Scrolls the content to the top. If the app bar has a behavior, it then runs a 400 ms
     * decelerating animator whose updates go to ScrollHomeToTopUpdateListener with that behavior.
     */
    override fun scrollHomeToTop() {
        requireView().findViewById<NestedScrollView>(R.id.scroll_view).smoothScrollTo(0, 0)
        // The cast requires the app bar to sit in a CoordinatorLayout; any other parent's layout
        // params make it throw ClassCastException.
        val params = requireView().findViewById<AppBarLayout>(R.id.app_bar).layoutParams
        (params as CoordinatorLayout.LayoutParams).behavior?.let { behavior ->
            val headerOffsetAnimator = ValueAnimator.ofInt()
            headerOffsetAnimator.interpolator = DecelerateInterpolator()
            headerOffsetAnimator.addUpdateListener(ScrollHomeToTopUpdateListener(behavior))
            headerOffsetAnimator.setIntValues(0, 0)
            headerOffsetAnimator.duration = 400
            headerOffsetAnimator.start()
        }
    }

    /**
     * Runs before onCreateView. The cast throws ClassCastException if the host does not implement
     * TabListener, and reviewManager must be set here before the lazy reviewViewModel is first
     * read.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        tabListener = context as HomeView.TabListener
        reviewManager = ReviewManagerFactory.create(context)
    }

}

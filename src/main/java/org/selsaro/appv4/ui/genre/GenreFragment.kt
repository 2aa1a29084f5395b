/*
 * Shows a grid of genre links and opens a genre listing when one is tapped, passing the type
 * chosen in a radio group. onViewCreated wires up the presenter, the adapter, the search and bell
 * buttons, and a badge fed by a LiveData of the unread count from preferences. It then shows the
 * genres cached in PreferencesManager or, when none are cached, asks the presenter for them. The
 * presenter answers through onGenresLoaded, which caches the response and prepends three fixed
 * entries, or through onFailedLoadedGenres or onOffline, which reveal the reload button. onAttach
 * must run first, because it takes the TabListener from the host that the bell button uses.
 */
package org.selsaro.appv4.ui.genre

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.fragment_genre.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.GenreListAdapter
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.ui.detail.genre.GenreListActivity
import org.selsaro.appv4.ui.home.HomeView
import org.selsaro.appv4.ui.search.SearchActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import org.selsaro.appv4.utils.intLiveData
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class GenreFragment : Fragment(), GenreView.MainView{
    private lateinit var presenter: GenreView.MainPresenter
    private lateinit var genreListAdapter: GenreListAdapter
    private lateinit var notificationBadge: Badge
    /**
     * Set in onAttach by casting the host context, so a host that does not implement
     * HomeView.TabListener throws ClassCastException at attach time.
     */
    private lateinit var tabListener: HomeView.TabListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_genre, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created in onViewCreated, so each new view gets a fresh presenter bound to this
        // fragment.
        presenter = GenrePresenter(requireContext(), this)

        Utility.setTextViewToArialFont(requireView().tv_title, requireContext())

        // Reads the checked radio button at tap time, so the type passed reflects the current
        // filter; radio_semua or no selection falls to else and passes null.
        val onItemClick: (Genre) -> Unit = {
            // Move the genre link onto the JSON host before converting it
            val link = Utility.selsaroToJson(Uri.parse(it.link.orEmpty()).buildUpon().authority("json.mangasite.example").build().toString(),
                requireContext())
            startActivity(
                GenreListActivity.createIntent(
                    requireContext(),
                    it.copy(link = link),
                    when(requireView().radio_grup.checkedRadioButtonId){
                        R.id.radio_manga -> "manga"
                        R.id.radio_manhua -> "manhua"
                        R.id.radio_manhwa -> "manhwa"
                        else -> null
                    }
                )
            )
        }

        genreListAdapter = GenreListAdapter(onItemClick)

        // The column count is not fixed: it comes from Utility.calculateNoOfColumns with 180f.
        requireView().rv_genre.layoutManager =
            GridLayoutManager(requireContext(), Utility.calculateNoOfColumns(requireContext(), 180f))
        requireView().rv_genre.adapter = genreListAdapter

        requireView().iv_search.setOnClickListener {
            val intent = Intent(requireContext(), SearchActivity::class.java)
            startActivity(intent)
        }

        requireView().iv_bell.setOnClickListener {
            tabListener.visitNotification()
        }

        // Bound to the bell icon once per view; the observer below only changes its text.
        notificationBadge = QBadgeView(requireContext()).bindTarget(requireView().iv_bell)
            .setBadgeGravity(Gravity.END or Gravity.TOP).setGravityOffset(4f,true)
            .setBadgeTextSize(10f, true)
            .setShowShadow(false)

        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed; a count of
        // 3 shows "3", while 0 or less sets null text instead of "0".
        PreferencesManager.init(requireContext()).prefs.intLiveData("pref_total_notifikasi",0).observe(viewLifecycleOwner, Observer {
            notificationBadge.badgeText = if(it>0) it.toString() else null
        })

        // onStartProgress also hides this button before the presenter is asked again.
        requireView().ll_reload.setOnClickListener {
            onStartProgress()
            presenter.getGenres()
        }

        // Resets all four labels to grey, then colours only the checked one, so at most one is
        // highlighted; an unmatched id leaves all of them grey.
        requireView().radio_grup.setOnCheckedChangeListener { _, checkedId ->
            requireView().radio_semua.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_med_dark))
            requireView().radio_manga.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_med_dark))
            requireView().radio_manhua.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_med_dark))
            requireView().radio_manhwa.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_med_dark))
            when(checkedId){
                R.id.radio_semua -> {
                    requireView().radio_semua.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                }
                R.id.radio_manga -> {
                    requireView().radio_manga.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                }
                R.id.radio_manhua -> {
                    requireView().radio_manhua.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                }
                R.id.radio_manhwa -> {
                    requireView().radio_manhwa.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                }
            }
        }

        // Checked after the listener is attached, so the listener colours the initial radio_semua
        // label.
        requireView().radio_grup.check(R.id.radio_semua)
        // A cached response skips the network; the presenter is called here only when nothing is
        // cached.
        if (PreferencesManager.init(requireContext()).genres != null) onGenresLoaded(PreferencesManager.init(requireContext()).genres!!)
        else{
            onStartProgress()
            presenter.getGenres()
        }
    }

    /**
     * Hides reload before showing the spinner, so the two are not visible together.
     */
    override fun onStartProgress() {
        requireView().ll_reload.visibility = View.GONE
        requireView().progress_bar.visibility = View.VISIBLE
    }

    /**
     * Uses the nullable view, so this does nothing once the view is gone.
     */
    override fun onStopProgress() {
        view?.progress_bar?.visibility = View.GONE
    }

    /**
     * A reply arriving after the view is destroyed is dropped; otherwise it is cached for the next
     * time the view is created.
     */
    override fun onGenresLoaded(response: GenreResponse) {
        if (view == null) return
        onStopProgress()
        PreferencesManager.init(requireContext()).genres = response

        // These three fixed entries always head the list, and their links go through
        // Utility.selsaroToJson as the tapped links do.
        val hot = listOf(Genre("Hot",Utility.selsaroToJson("https://mangasite.example/other/hot/?orderby=modified", requireContext())),
            Genre("Rekomendasi",Utility.selsaroToJson("https://mangasite.example/other/rekomendasi/?orderby=modified", requireContext())),
            Genre("Berwarna",Utility.selsaroToJson("https://mangasite.example/other/berwarna/?orderby=modified", requireContext())))
        // The order is fixed: hot entries, then the genres, status and rate groups. A null group
        // is skipped, so a response with only genres yields 3 + genres.size items.
        val list: MutableList<Genre> = mutableListOf()
        list.addAll(hot)
        response.genres?.let { list.addAll(it) }
        response.status?.let { list.addAll(it) }
        response.rate?.let { list.addAll(it) }

        genreListAdapter.setData(list)
    }

    /**
     * The message is not shown; a failure and an offline state both just stop the spinner and
     * reveal the reload button.
     */
    override fun onFailedLoadedGenres(message: String) {
        if (view == null) return
        onStopProgress()
        requireView().ll_reload.visibility = View.VISIBLE
    }

    override fun onOffline() {
        if (view == null) return
        onStopProgress()
        requireView().ll_reload.visibility = View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        tabListener = context as HomeView.TabListener
    }
}

/*
 * Shows a four-page ViewPager with tabs for history, favorites, collection and downloads, plus a
 * top bar (search, notification bell with a count badge) and a bottom selection menu. The pages'
 * callback interfaces are stored through the public setters. With them this fragment sends
 * select-all, clear and delete to page 0 or 1, and calls refreshState on whichever page becomes
 * selected. It also implements the activity's and the pages' interfaces, so those can switch
 * pages, toggle the menu and loading overlay, show a selected count and set the FAB icon. The
 * favorites sort order and view type are kept in PreferencesManager, and the two FABs are visible
 * only on page 1.
 */
package org.selsaro.appv4.ui.rakbuku

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ViewPagerAdapter
import org.selsaro.appv4.ui.home.HomeView
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.rakbuku.favorit.FavoritFragment
import org.selsaro.appv4.ui.rakbuku.playlist.PlaylistFragment
import org.selsaro.appv4.ui.rakbuku.sejarah.SejarahFragment
import org.selsaro.appv4.ui.rakbuku.unduhan.UnduhanFragment
import org.selsaro.appv4.ui.search.SearchActivity
import org.selsaro.appv4.utils.intLiveData
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class RakbukuFragment : Fragment(), RakbukuView.TabListener, HomeView.ActivityListener {

    /**
     * Each page callback stays null until its setter runs; every call goes through ?., so an
     * action aimed at a page with no registered listener does nothing.
     */
    private var sejarahListener: RakbukuView.SejarahListener? = null
    private var favoritListener: RakbukuView.FavoritListener? = null
    private var playlistListener: RakbukuView.PlaylistListener? = null
    private var unduhanListener: RakbukuView.UnduhanListener? = null

    /**
     * Assigned in onAttach from the host context, so the bell click works only after attachment;
     * an earlier read throws UninitializedPropertyAccessException.
     */
    private lateinit var tabListener: HomeView.TabListener
    private lateinit var notificationBadge: Badge

    fun setSejarahListener(listener: RakbukuView.SejarahListener) {
        this.sejarahListener = listener
    }

    fun setFavoritListener(listener: RakbukuView.FavoritListener) {
        this.favoritListener = listener
    }

    fun setPlaylistListener(listener: RakbukuView.PlaylistListener) {
        this.playlistListener = listener
    }

    fun setUnduhanListener(listener: RakbukuView.UnduhanListener) {
        this.unduhanListener = listener
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Registers for activity callbacks on every view creation, so a recreated view registers
        // again; the cast throws if the host activity is not MainActivity.
        activity?.let { (it as MainActivity).setActivityListener(this) }
        return inflater.inflate(R.layout.fragment_rakbuku, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Utility.setTextViewToArialFont(requireView().findViewById<AppCompatTextView>(R.id.tv_title), requireContext())

        // Only the key's presence counts, and its value is ignored; with no arguments bundle the
        // result is false.
        val extraFavorit = arguments?.containsKey("selsaro.intent.extra.EXTRA_NOTIFIKASI_FAVORIT") ?: false

        // The page-change listener is added last, so the initial page set below never reaches
        // onPageSelected; this block gives the FABs their starting state for page 0.
        if (!extraFavorit) {
            requireView().findViewById<FloatingActionButton>(R.id.fab_filter).hide()
            requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).hide()
        }

        // The order of addFrag fixes the page indexes used everywhere else: 0 Sejarah, 1 Favorit,
        // 2 Koleksi (PlaylistFragment), 3 Unduhan.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFrag(SejarahFragment(), "Sejarah")
        adapter.addFrag(FavoritFragment(), "Favorit")
        adapter.addFrag(PlaylistFragment(), "Koleksi")
        adapter.addFrag(UnduhanFragment(), "Unduhan")

        requireView().findViewById<ViewPager>(R.id.vp_rakbuku).adapter = adapter
        // The limit equals the page count (4), so pages stay created while the user switches
        // between them.
        requireView().findViewById<ViewPager>(R.id.vp_rakbuku).offscreenPageLimit = adapter.count
        requireView().findViewById<TabLayout>(R.id.tab_rakbuku)
            .setupWithViewPager(requireView().findViewById(R.id.vp_rakbuku))

        // Passing false jumps straight to the page without the scroll animation.
        requireView().findViewById<ViewPager>(R.id.vp_rakbuku).setCurrentItem(if (extraFavorit) 1 else 0, false)

        // Must run after setupWithViewPager, which creates the tab views whose text it rewrites.
        changeTabsFirstCaps()

        //menu top
        requireView().findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            startActivity(Intent(context, SearchActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.iv_bell).setOnClickListener {
            tabListener.visitNotification()
        }

        //notification badge
        notificationBadge = QBadgeView(requireContext())
            .bindTarget(requireView().findViewById(R.id.iv_bell))
            .setBadgeGravity(Gravity.END or Gravity.TOP)
            .setGravityOffset(4f, true)
            .setBadgeTextSize(10f, true)
            .setShowShadow(false)
        PreferencesManager.init(requireContext()).prefs
            .intLiveData("pref_total_notifikasi", 0)
            .observe(viewLifecycleOwner, Observer {
                // A count of 0 or below passes null instead of a number; for example, a stored 5
                // shows "5".
                notificationBadge.setBadgeText(if (it > 0) it.toString() else null)
            })

        //menu bottom
        requireView().findViewById<TextView>(R.id.tv_sunting).setOnClickListener {
            // Opens the selection menu on every page, but only pages 0 and 1 also have all their
            // items selected.
            showMenuOptions()
            when (requireView().findViewById<ViewPager>(R.id.vp_rakbuku).currentItem) {
                0 -> sejarahListener?.selectAll()
                1 -> favoritListener?.selectAll()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_batalkan).setOnClickListener {
            // Clears the selection on both pages whichever one is current.
            sejarahListener?.clearSelection()
            favoritListener?.clearSelection()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_delete).setOnClickListener {
            // Delete is sent only for pages 0 and 1; on other pages the click does nothing.
            when (requireView().findViewById<ViewPager>(R.id.vp_rakbuku).currentItem) {
                0 -> sejarahListener?.showDialogDelete()
                1 -> favoritListener?.showDialogDelete()
            }
        }

        val prefMngr = PreferencesManager.init(requireContext())

        //pilih opsi filter
        requireView().findViewById<FloatingActionButton>(R.id.fab_filter).setOnClickListener {
            // Both FABs stay hidden while the sort dialog is open, and the dismiss listener brings
            // them back.
            requireView().findViewById<FloatingActionButton>(R.id.fab_filter).hide()
            requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).hide()

            val options = listOf("Update Terbaru", "Dari A ke Z", "Dari Z ke A")

            // A missing or out-of-range stored value falls back to 0 ("Update Terbaru"); for
            // example, a stored 5 becomes 0.
            var selectedIndex: Int = prefMngr.sortFavorite ?: 0
            if (selectedIndex < 0 || selectedIndex >= options.size) selectedIndex = 0

            AlertDialog.Builder(requireContext())
                .setTitle("Urutkan favorit berdasarkan")
                .setSingleChoiceItems(options.toTypedArray(), selectedIndex) { dialog, which ->
                    dialog.dismiss()
                    // Stores the chosen index, 0 to 2; the dialog is dismissed first, which also
                    // fires the dismiss listener below.
                    prefMngr.sortFavorite = which
                }
                .setCancelable(true)
                .setOnDismissListener {
                    // Runs both after a choice and after a cancel, since the dialog is cancelable
                    // and cancelling dismisses it.
                    if (!requireView().findViewById<FloatingActionButton>(R.id.fab_filter)!!.isShown) {
                        requireView().findViewById<FloatingActionButton>(R.id.fab_filter).show()
                    }
                    if (!requireView().findViewById<FloatingActionButton>(R.id.fab_view_type)!!.isShown) {
                        requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).show()
                    }
                }
                .create().show()
        }

        //pilih tipe tampilan
        requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).setOnClickListener {
            // Toggles between 1 and 3; any other stored value, such as 0 or 2, becomes 1.
            if (prefMngr.viewTypeFavorite == 1) {
                prefMngr.viewTypeFavorite = 3
            } else {
                prefMngr.viewTypeFavorite = 1
            }
        }

        // Added after setCurrentItem, so only later page changes run onPageSelected.
        requireView().findViewById<ViewPager>(R.id.vp_rakbuku).addOnPageChangeListener(onPageChange)
    }

    /**
     * Walks TabLayout's internal tab strip (its first child, with one view per tab) and
     * upper-cases the first character of each tab's TextView; for example, "koleksi" becomes
     * "Koleksi". Every tab text must be non-empty because its first character is read.
     */
    fun changeTabsFirstCaps() {
        val tabStrip = requireView().findViewById<TabLayout>(R.id.tab_rakbuku).getChildAt(0) as ViewGroup
        for (i in 0..tabStrip.childCount - 1) {
            val tabView = tabStrip.getChildAt(i) as ViewGroup
            for (j in 0..tabView.childCount - 1) {
                val tabViewChild = tabView.getChildAt(j)
                if (tabViewChild is TextView) {
                    val tabTextView = tabViewChild
                    val text = tabTextView.text
                    val firstCap = Character.toUpperCase(text[0])
                    val noFirst = text.subSequence(1, text.length).toString()
                    tabTextView.text = firstCap.toString() + noFirst
                }
            }
        }
    }

    override fun showMenuOptions() {
        requireView().findViewById<RelativeLayout>(R.id.rl_menu).visibility = View.VISIBLE
    }

    override fun hideMenuOptions() {
        requireView().findViewById<RelativeLayout>(R.id.rl_menu).visibility = View.GONE
        // Clears the count text so a stale "n item terpilih" does not appear the next time the
        // menu opens.
        requireView().findViewById<TextView>(R.id.tv_pilih).text = ""
    }

    override fun getMenuOptionsVisibility(): Boolean {
        // Only VISIBLE counts as open; GONE or INVISIBLE both return false.
        return requireView().findViewById<RelativeLayout>(R.id.rl_menu).visibility == View.VISIBLE
    }

    override fun setOnNumItemSelected(num: Int) {
        // For example, 3 shows "3 item terpilih".
        requireView().findViewById<TextView>(R.id.tv_pilih).text = "$num item terpilih"
    }

    override fun setOnEmptyItems(isEmpty: Boolean) {
        // Hides the Sunting entry when the current page reports no items, so select-all cannot be
        // started on an empty list.
        if (isEmpty) {
            requireView().findViewById<TextView>(R.id.tv_sunting).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_sunting).visibility = View.VISIBLE
        }
    }

    override fun showOnLoad() {
        requireView().findViewById<FrameLayout>(R.id.frame_load).visibility = View.VISIBLE
    }

    override fun hideOnLoad() {
        requireView().findViewById<FrameLayout>(R.id.frame_load).visibility = View.GONE
    }

    override fun getPagerPosition(): Int {
        // Returns the index from the adapter order above, 0 to 3.
        return requireView().findViewById<ViewPager>(R.id.vp_rakbuku).currentItem
    }

    override fun setImageResourceFabViewType(resId: Int) {
        requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).setImageResource(resId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement HomeView.TabListener.
        tabListener = context as HomeView.TabListener
    }

    override fun switchToUnduhan() {
        val viewPager = requireView().findViewById<ViewPager>(R.id.vp_rakbuku)
        // Index 3 is Unduhan in the adapter order; the switch has no animation.
        viewPager?.setCurrentItem(3, false)
    }

    override fun switchToFavorit() {
        val viewPager = requireView().findViewById<ViewPager>(R.id.vp_rakbuku)
        // Index 1 is Favorit; changing the page this way also runs onPageSelected, which shows the
        // FABs.
        viewPager?.setCurrentItem(1, false)
    }

    override fun switchToPlaylist() {
        val viewPager = requireView().findViewById<ViewPager>(R.id.vp_rakbuku)
        // Index 2 is the Koleksi page backed by PlaylistFragment.
        viewPager?.setCurrentItem(2, false)
    }

    /**
     * Only page selection is handled; the scroll callbacks are left empty.
     */
    private val onPageChange = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
        ) {
        }

        override fun onPageSelected(position: Int) {
            // An open selection menu means items may be selected, so both selectable pages are
            // cleared before the new page is refreshed.
            if (getMenuOptionsVisibility()) {
                sejarahListener?.clearSelection()
                favoritListener?.clearSelection()
            }
            when (position) {
                0 -> {
                    sejarahListener?.refreshState()
                    requireView().findViewById<FloatingActionButton>(R.id.fab_filter).hide()
                    requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).hide()
                }
                1 -> {
                    // Favorit is the only page that shows the sort and view-type FABs.
                    favoritListener?.refreshState()
                    requireView().findViewById<FloatingActionButton>(R.id.fab_filter).show()
                    requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).show()
                }
                2 -> {
                    playlistListener?.refreshState()
                    requireView().findViewById<FloatingActionButton>(R.id.fab_filter).hide()
                    requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).hide()
                }
                3 -> {
                    unduhanListener?.refreshState()
                    requireView().findViewById<FloatingActionButton>(R.id.fab_filter).hide()
                    requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).hide()
                }
            }
        }
    }
}

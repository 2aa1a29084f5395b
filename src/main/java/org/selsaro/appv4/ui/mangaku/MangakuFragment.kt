/*
 * Hosts a swipeable pager of five release lists under a title bar that has search, a notification
 * bell and a floating button. onViewCreated builds the pager adapter, links it to the tab layout
 * and wires every listener. The floating button shows only on the first page. When pressed, it
 * asks the parent listener to scroll to top, runs a short app bar animation and then asks the
 * parent to refresh. A badge on the bell follows a stored notification count through LiveData, and
 * onAttach requires the host to implement HomeView.TabListener.
 */
package org.selsaro.appv4.ui.mangaku

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ViewPagerAdapter
import org.selsaro.appv4.ui.home.HomeView
import org.selsaro.appv4.ui.mangaku.favorit.ReleaseFavoritFragment
import org.selsaro.appv4.ui.mangaku.komik.ReleaseKomikFragment
import org.selsaro.appv4.ui.mangaku.manga.ReleaseMangaFragment
import org.selsaro.appv4.ui.mangaku.manhua.ReleaseManhuaFragment
import org.selsaro.appv4.ui.mangaku.manhwa.ReleaseManhwaFragment
import org.selsaro.appv4.ui.search.SearchActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import org.selsaro.appv4.utils.intLiveData
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class MangakuFragment : Fragment() {

    /**
     * Nullable, and every use goes through ?. so the fragment still works when it was never set;
     * in that case the button behaves as if no refresh were running.
     */
    private var parentListener: MangakuView.ParentListener? = null
    /**
     * Assigned in onAttach by casting the host context, so a host that does not implement
     * TabListener fails with ClassCastException on attach.
     */
    private lateinit var tabListener: HomeView.TabListener

    /**
     * Created in onViewCreated before the preference observer that writes its text is registered.
     */
    private lateinit var notificationBadge: Badge

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mangaku, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utility.setTextViewToArialFont(requireView().findViewById<AppCompatTextView>(R.id.tv_title), requireContext())

        // The addFrag order below fixes tab order: index 0 is "Semua" backed by
        // ReleaseKomikFragment, the only page on which the floating button is shown.
        val fragment1 = ReleaseKomikFragment()
        val fragment2 = ReleaseFavoritFragment()
        val fragment3 = ReleaseMangaFragment()
        val fragment4 = ReleaseManhuaFragment()
        val fragment5 = ReleaseManhwaFragment()

        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFrag(fragment1, "Semua")
        adapter.addFrag(fragment2, "Favorit")
        adapter.addFrag(fragment3, "Manga")
        adapter.addFrag(fragment4, "Manhua")
        adapter.addFrag(fragment5, "Manhwa")
        requireView().findViewById<ViewPager>(R.id.vp_release).adapter = adapter
        // A limit equal to the page count (5) keeps every page alive, so swiping never destroys
        // and recreates a list.
        requireView().findViewById<ViewPager>(R.id.vp_release).offscreenPageLimit =
            adapter.count
        requireView().findViewById<TabLayout>(R.id.tab_release)
            .setupWithViewPager(requireView().findViewById(R.id.vp_release))
        // Must run after setupWithViewPager, because the tab TextViews exist only once the
        // TabLayout has built its tabs from the adapter titles.
        changeTabsFirstCaps()
        requireView().findViewById<ViewPager>(R.id.vp_release)
            .setCurrentItem(0, false)

        requireView().findViewById<ImageView>(R.id.iv_search)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    startActivity(
                        Intent(
                            context,
                            SearchActivity::class.java
                        )
                    )
                }
            })

        requireView().findViewById<ImageView>(R.id.iv_bell)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Safe to call here because onAttach, which sets tabListener, always runs
                    // before onViewCreated.
                    tabListener.visitNotification()
                }
            })

        requireView().findViewById<ViewPager>(R.id.vp_release)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Page 0 shows the button unless a parent listener reports a refresh in progress,
                // or always when there is no parent listener; every other page hides it.
                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        parentListener?.let {
                            if (!it.isRefreshing()) {
                                requireView().findViewById<FloatingActionButton>(R.id.fab).show()
                            }
                        } ?: run {
                            requireView().findViewById<FloatingActionButton>(R.id.fab).show()
                        }
                    } else {
                        requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })

        notificationBadge = QBadgeView(requireContext())
            .bindTarget(requireView().findViewById<ImageView>(R.id.iv_bell))
            .setBadgeGravity(Gravity.TOP or Gravity.END)
            .setGravityOffset(4F, true)
            .setBadgeTextSize(10F, true)
            .setShowShadow(false)
        // Observation is bound to viewLifecycleOwner, so it stops when the view is destroyed; the
        // key defaults to 0 when unset.
        intLiveData(PreferencesManager.init(requireContext()).prefs, "pref_total_notifikasi", 0)
            .observe(viewLifecycleOwner, Observer<Int> { it ->
                if (it > 0) {
                    // A positive count is shown as its digits, for example 3 becomes "3"; zero or
                    // a negative value clears the badge text.
                    notificationBadge.badgeText = it.toString()
                } else {
                    notificationBadge.badgeText = null
                }
            })

        requireView().findViewById<FloatingActionButton>(R.id.fab)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The return leaves onClick entirely, so while refreshing neither the scroll
                    // nor the refresh below happens.
                    parentListener?.let {
                        if (it.isRefreshing()) {
                            return
                        }
                    }

                    parentListener?.computeScrollTop()
                    val layout = requireView().findViewById<AppBarLayout>(R.id.app_bar)
                    val params = layout.layoutParams as CoordinatorLayout.LayoutParams
                    val behavior = params.behavior
                    behavior?.let {
                        // The animator runs from 0 to 0 over 400 ms, so each update sets the app
                        // bar offset to 0 (fully expanded), and refreshRelease fires only after
                        // that delay.
                        val valueAnimator: ValueAnimator = ValueAnimator.ofInt()
                        valueAnimator.let {
                            it.interpolator = DecelerateInterpolator()
                            it.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                                // The cast assumes the app bar uses AppBarLayout.Behavior; any
                                // other behavior type throws on the first update.
                                override fun onAnimationUpdate(animation: ValueAnimator) {
                                    (behavior as AppBarLayout.Behavior).setTopAndBottomOffset(
                                        animation.animatedValue as Int
                                    )
                                }
                            })
                            it.setIntValues(0, 0)
                            it.duration = 400
                            it.addListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(animation: Animator?) {
                                }

                                // The refresh is tied to the end callback only; onAnimationCancel
                                // is empty, so a cancelled run never triggers it.
                                override fun onAnimationEnd(animation: Animator?) {
                                    parentListener?.refreshRelease()
                                }

                                override fun onAnimationCancel(animation: Animator?) {
                                }

                                override fun onAnimationStart(animation: Animator?) {
                                }

                            })
                            it.start()
                        }
                    }
                }
            })

    }

    /**
     * Walks the TabLayout's first child, the strip holding the tab views, then each tab's
     * children, and upper-cases the first character of every TextView, so "favorit" becomes
     * "Favorit". The casts to ViewGroup throw if that view layout ever differs.
     */
    fun changeTabsFirstCaps() {
        val vg = requireView().findViewById<TabLayout>(R.id.tab_release).getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        for (j in 0 until tabsCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            val tabChildsCount = vgTab.childCount
            for (i in 0 until tabChildsCount) {
                val tabViewChild = vgTab.getChildAt(i)
                if (tabViewChild is TextView) {
                    val title = tabViewChild.text
                    // The skip prevents title[0] from throwing on a tab with no text.
                    if (title == null || title.isEmpty()) {
                        continue
                    }
                    // Rebuilding the text as a plain String drops any styling spans on the title.
                    tabViewChild.text =
                        title[0].toUpperCase() + title.subSequence(1, title.length).toString()
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        tabListener = context as HomeView.TabListener
    }

    /**
     * Can be called before or after the view exists, because every use reads the field at event
     * time.
     */
    fun setParentListener(listener: MangakuView.ParentListener) {
        this.parentListener = listener
    }

}

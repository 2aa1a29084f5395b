/*
 * Shows chapter pages as one vertical scrolling list inside a frame. The recycler view, layout
 * manager and adapter are built once in the constructor, and the adapter's callbacks lead back to
 * the reader activity. Scroll events trigger marathon loading of the next chapter,
 * transition-footer updates and menu hiding. Taps either toggle the menu or page up and down,
 * depending on isTapSideMode. Auto-scroll is a smooth scroll toward the end of the list, with its
 * per-pixel speed held by the layout manager. It restarts when the adapter's data size changes and
 * is cleared when scrolling goes idle.
 */
package org.selsaro.appv4.ui.reader.viewer.webtoon

import android.os.Handler
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.WebtoonLayoutManager
import org.selsaro.appv4.ui.reader.ChapterInfoResponse
import org.selsaro.appv4.ui.reader.ChapterOverviewResponse
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.ui.reader.viewer.BaseViewer
import org.selsaro.appv4.utils.PreferencesManager

class WebtoonViewer(val activity: ReaderActivity, var isTapSideMode:Boolean = false):BaseViewer {
    private val recyclerView = WebtoonRecyclerView(activity)
    private val layoutManager = WebtoonLayoutManager(activity)
    private val frame = WebtoonFrame(activity)
    /**
     * Distance of one tap-side page step, three quarters of the screen height: a 1920 px screen
     * gives 1440 px.
     */
    private val scrollDistance = activity.resources.displayMetrics.heightPixels * 3 / 4
    /**
     * Created with no explicit looper, so it is tied to the looper of the thread that builds the
     * viewer.
     */
    internal val handler = Handler()
    /**
     * Assigned in init, yet every use goes through a safe call.
     */
    private var webtoonAdapter: WebtoonAdapter? = null

    init {
        recyclerView.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        recyclerView.layoutManager = layoutManager
        // With the item animator removed, added pages appear without item animations.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The last visible position drives both marathon loading and transition detection.
                val pos = layoutManager.findLastVisibleItemPosition()

                // In marathon mode, load the next chapter when nearing the end of the list
                if(pos >= layoutManager.itemCount - 4) {
                    // Preferences are read again on each qualifying scroll event. The
                    // isLoadingChapter check stops repeated events from starting another fetch
                    // while one is running. With 20 items, this starts once position 16 is
                    // visible.
                    if(PreferencesManager.init(activity).isMarathon && !activity.isLoadingChapter) {
                        activity.fetchChapterInside()
                    }
                }

                webtoonAdapter?.let {
                    // Only a non-null result from isOnTransition is passed on to the activity.
                    val footerData = it.isOnTransition(pos)
                    footerData?.let { ft ->
                        activity.invalidateTransition(ft)
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Dragging hides a visible menu. Reaching idle clears the auto-scroll speed in
                // both the layout manager and the activity, so any stop ends the auto-scroll
                // state, including the end of a user fling.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && activity.menuVisible) {
                    activity.hideMenu()
                }else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    layoutManager.setScrollerSpeedPerPixel(null)
                    activity.setOnScrollerSpeedChanged(null)
                }
            }
        })
        recyclerView.setTapListener { event ->
            if(!isTapSideMode) {
                activity.toggleMenu()
            }else {
                // Left quarter scrolls up, right quarter scrolls down, middle toggles the menu
                val rightSide = event.x
                when {
                    // With a width of 1080, x below 270 scrolls up, x above 810 scrolls down, and
                    // anything between toggles the menu.
                    rightSide < recyclerView.width * 0.25 -> {
                        scrollUp()
                    }
                    rightSide > recyclerView.width * 0.75 -> {
                        scrollDown()
                    }
                    else -> {
                        activity.toggleMenu()
                    }
                }
            }
        }

        frame.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        frame.addView(recyclerView)

        val displayMetrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Half the screen height plus 10 px, passed as the adapter's first argument; a height of
        // 1920 gives 970.
        val screenHeight = (displayMetrics.heightPixels / 2) + 10

        // The callbacks forward reactions, chapter moves, comment navigation and history saving on
        // transition to the activity.
        webtoonAdapter = WebtoonAdapter(
            screenHeight,
            PreferencesManager.init(activity).isDayNightMode,
            { action, chapterId ->
                activity.doActionKomik(action.name, chapterId)
            },
            {
                // A chapter move happens only when both text and link are present.
                if(it.text != null && it.link != null)
                    activity.moveChapter(it.text, it.link)
            },
            { idKomik, komentarTitle, chapterId ->
                activity.gotoKomentar(idKomik,komentarTitle,chapterId)
            },
            { fooData ->
                activity.resolveSaveSejarahOnTransition(fooData)
        })

        // When the data size changes during a smooth scroll, auto-scroll is started again at the
        // current speed, so the scroll toward the end is issued anew over the changed list.
        webtoonAdapter?.onDataSizeChangeListener = {
            if(layoutManager.isSmoothScrolling) {
                startAutoScroll(layoutManager.getScrollerSpeedPerPixel())
            }
        }
        recyclerView.adapter = webtoonAdapter
    }

    fun addItem(item:Any, position:Int) {
        webtoonAdapter?.addData(item, position)
    }

    fun confirmNextChapter() {
        webtoonAdapter?.confirmNextChapter()
    }

    fun invokeOverview(overviewResponse: ChapterOverviewResponse, idchapter: Int) {
        // If the chapter has no footer, nothing changes; otherwise its footer is replaced by a
        // copy carrying the overview.
        val ft = webtoonAdapter?.getFooterData(idchapter) ?: return
        webtoonAdapter?.setFooterData(ft.copy(data = overviewResponse), idchapter)
    }

    fun invokeInfo(chapterInfoResponse: ChapterInfoResponse, idchapter: Int) {
        val ft = webtoonAdapter?.getFooterData(idchapter) ?: return
        // Only the listed fields come from the info response, and the rest of data is kept. If
        // ft.data is null, data stays null.
        webtoonAdapter?.setFooterData(
            ft.copy(
                data = ft.data?.copy(
                status = chapterInfoResponse.status,
                message = chapterInfoResponse.message,
                total_komentar = chapterInfoResponse.total_komentar,
                total_action = chapterInfoResponse.total_action,
                komik_liked = chapterInfoResponse.komik_liked,
                komik_action = chapterInfoResponse.komik_action,
                action_like = chapterInfoResponse.action_like,
                action_love = chapterInfoResponse.action_love,
                action_haha = chapterInfoResponse.action_haha,
                action_wow = chapterInfoResponse.action_wow,
                action_sad = chapterInfoResponse.action_sad,
                action_angry = chapterInfoResponse.action_angry
            )),
            idchapter)
    }

    val allItemCount:Int
        get() {
            // Counts every item in the adapter, or 0 when none is set.
            return recyclerView.adapter?.itemCount ?: 0
        }

    val lastFooterData:FooterData?
        get() {
            return webtoonAdapter?.getLastFooterData()
        }

    val indexLastFooterData:Int
        get() {
            // Returns -1 when there is no adapter.
            return webtoonAdapter?.getIndexLastFooterData() ?: -1
        }

    fun getScrollerSpeed():Float? {
        return layoutManager.getScrollerSpeedPerPixel()
    }

    /**
     * A non-null speed is stored in the layout manager first, while null keeps the current one.
     * The scroll is posted so it runs after work already queued on the view. Int.MAX_VALUE aims at
     * the end of the list, and the activity is told 8f when no speed is given.
     */
    fun startAutoScroll(speedScroller:Float? = null) {
        speedScroller?.let {
            layoutManager.setScrollerSpeedPerPixel(speedScroller)
        }

        if(activity.menuVisible) {
            activity.hideMenu()
        }

        recyclerView.post {
            recyclerView.smoothScrollToPosition(Int.MAX_VALUE)
            activity.setOnScrollerSpeedChanged(speedScroller ?: 8f)
        }
    }

    fun stopAutoScroll() {
        // Posted, so it runs after an already queued startAutoScroll block instead of being
        // overridden by it.
        recyclerView.post {
            layoutManager.setScrollerSpeedPerPixel(null)
            activity.setOnScrollerSpeedChanged(null)
            recyclerView.stopScroll()
        }
    }

    private fun scrollUp() {
        recyclerView.smoothScrollBy(0, -scrollDistance)
    }

    private fun scrollDown() {
        recyclerView.smoothScrollBy(0, scrollDistance)
    }

    override fun getView(): View {
        return frame
    }

    override fun setChapters(listAnyImage: List<Any>) {
        webtoonAdapter?.addRangeData(listAnyImage)
    }

    override fun getPageLastPosition(): Int {
        return if(webtoonAdapter != null) {
            // The page position inside the current chapter is found from the activity's footer
            // chapter id and the last visible item.
            webtoonAdapter!!.getPageChapterLastPosition(activity.mFooterData?.chapterId, layoutManager.findLastVisibleItemPosition())
        }else {
            0
        }
    }

    override fun getPageCount(): Int {
        // Falls back to the whole list's item count when the adapter gives no chapter count, then
        // to 0.
        return (webtoonAdapter?.getPageChapterCount(activity.mFooterData?.chapterId) ?: recyclerView.adapter?.itemCount) ?: 0
    }

    override fun getTransitionCount(): Int {
        return webtoonAdapter?.getTransitionCount() ?: 0
    }

    override fun refreshViewer() {
    }

    override fun moveToPage(position: Int) {
        // NO_POSITION is ignored; other positions are jumped to without animation.
        if (position != RecyclerView.NO_POSITION) {
            recyclerView.scrollToPosition(position)
        }
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        // Every key event is reported as handled without any action.
        return true
    }

    override fun handleGenericMotionEvent(event: MotionEvent): Boolean {
        // Generic motion events are never consumed here.
        return false
    }
}

/*
 * Shows the downloaded chapters of one comic, taken from the launch intent, and lets the user
 * read, re-download, delete, pause or resume them. A LiveData query on DownloadViewModel by comic
 * name feeds a sorted list into UnduhanChapterAdapter, and a second query on SejarahViewModel
 * marks the chapters already read. A SelectionTracker keyed by the adapter's stable item ids swaps
 * the top bar between rl_front and rl_menu for bulk deletion. The action button derives an overall
 * status from the adapter rows through anyTaskDoing, then changeStateToDoing either pauses them or
 * sets up to 10 of them for download through WorkManager and DownloadProvider, with no cap once
 * the app is purchased.
 */
package org.selsaro.appv4.ui.detail.unduhan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.WorkManager

import kotlinx.android.synthetic.main.activity_detail_unduhan.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.UnduhanChapterAdapter
import org.selsaro.appv4.adapter.UnduhanChapterItemDetailsLookup
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.ui.reader.ChapterNumberComparator
import org.selsaro.appv4.database.download.DownloadViewModel
import org.selsaro.appv4.database.model.DownloadComics
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.database.sejarah.SejarahViewModel
import org.selsaro.appv4.service.download.DownloadProvider
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class DetailUnduhanActivity : AppCompatActivity() {

    /**
     * Read lazily from the extra that createIntent writes; when it is missing, the name and link
     * fall back to "" everywhere they are used.
     */
    internal val downloadComics: DownloadComics? by lazy {
        intent.getParcelableExtra<DownloadComics>("selsaro.intent.extra.EXTRA_DOWNLOAD_COMICS")
    }

    private lateinit var tracker: SelectionTracker<Long>
    private lateinit var downloadVM: DownloadViewModel
    private lateinit var sejarahVM: SejarahViewModel
    private lateinit var unduhanChapterAdapter: UnduhanChapterAdapter
    /**
     * True when the list is shown in the reverse of the chapter-number sort; the database observer
     * applies it again so a refresh keeps the user's chosen order.
     */
    private var isReversed = false

    /**
     * The TASK_* values are the results of anyTaskDoing; TASK_ZERO, for an empty adapter, falls to
     * the else branch of the label mapping and shows no text.
     */
    companion object {
        const val TASK_COMPLETED = "task_completed"
        const val TASK_DOING = "task_doing"
        const val TASK_NOT_DOING = "task_not_doing"
        const val TASK_ZERO = "task_zero"

        /**
         * The extra key must match the one read by downloadComics, or the activity opens with no
         * comic.
         */
        fun createIntent(context: Context, downloadComics: DownloadComics): Intent =
            Intent(context, DetailUnduhanActivity::class.java).apply {
                putExtra("selsaro.intent.extra.EXTRA_DOWNLOAD_COMICS", downloadComics)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be chosen before super.onCreate and setContentView so that the inflated
        // views pick it up.
        val preferenceManager = PreferencesManager.init(this)
        if (preferenceManager.isDayNightMode)
            setTheme(R.style.AppThemeDayNight)
        else
            setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_detail_unduhan)

        navigation_back.setOnClickListener { finish() }
        tv_title.text = downloadComics?.name ?: ""

        // Only finished downloads open the reader; taps on other rows do nothing. The row is
        // copied into a SejarahData so the reader gets the history entry together with the reader
        // link, or "" when that link is null.
        val onRead: (DownloadData) -> Unit = { downloadData ->
            if (downloadData.isFinish()) {
                val data = SejarahData(
                    link = downloadData.link,
                    readerLink = downloadData.readerLink,
                    name = downloadData.name,
                    img = downloadData.img,
                    tipeGenre = downloadData.tipeGenre,
                    chapterText = downloadData.chapterText
                )

                startActivity(
                    ReaderActivity.createIntent(
                        this,
                        downloadData.readerLink ?: "",
                        data
                    )
                )
            }
        }

        // Rather than removing the row, this resets it to progress 0 and state 4, deletes its
        // chapter files and schedules a worker for its id again. downloadVM is assigned further
        // down, but the lambda only runs on a tap, after onCreate has set it. downloadFolder!!
        // throws if the preference is null.
        val onDelete: (DownloadData) -> Unit = { downloadData ->
            val c = downloadData.copy(progress = 0, state = 4)
            downloadVM.update(c)
            DownloadProvider.deleteChapterDirectory(
                PreferencesManager.init(this).downloadFolder!!,
                c
            )
            DownloadProvider.setWorker(listOf(c.id), this)
        }

        unduhanChapterAdapter = UnduhanChapterAdapter(onRead, onDelete)
        unduhanChapterAdapter.setDayNight(preferenceManager.isDayNightMode)

        rv_unduhan_chapter.layoutManager = LinearLayoutManager(this)
        rv_unduhan_chapter.adapter = unduhanChapterAdapter

        // Selection keys are the adapter's getItemId values, so rows must keep the same id across
        // data changes for the selection to survive refreshes.
        val keyProvider = StableIdKeyProvider(rv_unduhan_chapter)
        tracker = SelectionTracker.Builder(
            "sunting sejarah",
            rv_unduhan_chapter,
            keyProvider,
            UnduhanChapterItemDetailsLookup(rv_unduhan_chapter),
            StorageStrategy.createLongStorage()
        ).withSelectionPredicate(object : SelectionTracker.SelectionPredicate<Long>() {
            // Rows whose id is -1 (RecyclerView.NO_ID) can never be selected, which matches the
            // filter in selectAll.
            override fun canSetStateForKey(key: Long, nextState: Boolean): Boolean = key != -1L

            override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean = true

            override fun canSelectMultiple(): Boolean = true
        }).build()

        // The first selected item swaps in the menu bar and each change refreshes the count. When
        // the selection empties, the front bar returns and tv_pilih is cleared.
        tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                if (tracker.selection.size() > 0) {
                    if (!getMenuOptionsVisibility())
                        showMenuOptions()
                    setOnNumItemSelected(tracker.selection.size())
                } else {
                    if (getMenuOptionsVisibility())
                        hideMenuOptions()
                }
            }
        })

        // Assigned after build so the adapter can draw each row's selected state.
        unduhanChapterAdapter.tracker = tracker

        downloadVM = ViewModelProvider(this).get(DownloadViewModel::class.java)
        sejarahVM = ViewModelProvider(this).get(SejarahViewModel::class.java)

        // Chapters are ordered by ChapterNumberComparator using runs of digits, with null rows
        // placed last, and then reversed if the user flipped the order.
        downloadVM.getByName(downloadComics?.name ?: "").observe(this, Observer { downloadList ->
            val listOfChapterNumber = Regex("\\d+")
            val data = downloadList.orEmpty()
                .sortedWith(nullsLast(ChapterNumberComparator<DownloadData>(listOfChapterNumber)))

            // setData must run before anyTaskDoing, because that method reads adapter.data rather
            // than the list emitted here.
            if (!downloadList.isNullOrEmpty()) {
                tv_empty.visibility = View.GONE
                unduhanChapterAdapter.setData(if (isReversed) data.reversed() else data)
                tv_total_chapter.text = "Total ${downloadList.size} chapters"
                tv_sunting.visibility = View.VISIBLE
                tv_action.text = when (anyTaskDoing()) {
                    TASK_DOING -> getString(R.string.jeda)
                    TASK_NOT_DOING -> getString(R.string.mulai)
                    TASK_COMPLETED -> "Selesai"
                    else -> ""
                }
            } else {
                // With no rows the edit button is hidden so selection mode cannot start, and the
                // action label ends as "Kosong".
                unduhanChapterAdapter.setData(emptyList())
                tv_total_chapter.text = "Total ${data.size} chapters"
                tv_sunting.visibility = View.GONE
                tv_action.text = ""
                tv_empty.visibility = View.VISIBLE
                tv_action.text = "Kosong"
            }
        })
        // The history row's chapterRead string is parsed by Utility.penandaBacaHelperToObject, and
        // the chapterText of each entry becomes a mark. A missing row or a null chapterRead clears
        // all marks.
        sejarahVM.getByName(downloadComics?.name ?: "").observe(this, Observer { sejarahList ->
            sejarahList?.let {
                it.chapterRead?.let { chapterRead ->
                    val view = Utility.penandaBacaHelperToObject(chapterRead)
                    val chapterReadList = view.data.map { it.chapterText }
                    unduhanChapterAdapter.setMarked(chapterReadList)
                } ?: unduhanChapterAdapter.setMarked(emptyList())
            } ?: unduhanChapterAdapter.setMarked(emptyList())
        })

        iv_options.setOnClickListener { view ->
            val popupMenu = PopupMenu(this, view)
            popupMenu.inflate(R.menu.detail_unduhan)

            // A stored thread count of 1 checks the single item; any other value checks the dual
            // item.
            if (preferenceManager.downloadThread == 1) {
                popupMenu.menu.findItem(R.id.thread_single).run {
                    isChecked = true
                }
            } else {
                popupMenu.menu.findItem(R.id.thread_dual).run {
                    isChecked = true
                }
            }

            // Returning true consumes the click. The thread items only save the preference, and
            // the toast says the new count takes effect from the next chapter downloaded.
            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.action_detail -> {
                        startActivity(DetailKomikActivity.createIntent(this, downloadComics?.link ?: ""))
                        true
                    }
                    R.id.thread_dual -> {
                        preferenceManager.downloadThread = 2
                        it.isChecked = true
                        Toast.makeText(
                            this,
                            "2 thread dijalankan setelah mendownload chapter berikutnya",
                            Toast.LENGTH_LONG
                        ).show()
                        true
                    }
                    R.id.thread_single -> {
                        preferenceManager.downloadThread = 1
                        it.isChecked = true
                        Toast.makeText(
                            this,
                            "1 thread dijalankan setelah mendownload chapter berikutnya",
                            Toast.LENGTH_LONG
                        ).show()
                        true
                    }
                    else -> false
                }
            }
            popupMenu.show()
        }

        // Reverses whatever the adapter holds without re-sorting and flips isReversed so later
        // emissions match. For example, [1,2,3] becomes [3,2,1]; the next emission, sorted as
        // [1,2,3,4], is then shown as [4,3,2,1].
        tv_sort.setOnClickListener {
            it.isEnabled = false

            unduhanChapterAdapter.setData(unduhanChapterAdapter.data.reversed())
            isReversed = !isReversed

            it.isEnabled = true
        }

        // Showing the menu first, then selecting every row, makes the selection observer fill in
        // the item count.
        tv_sunting.setOnClickListener {
            showMenuOptions()
            selectAll()
        }

        tv_batalkan.setOnClickListener { clearSelection() }

        ll_delete.setOnClickListener { showDialogDelete() }

        // The button stays hidden behind the progress indicator until the coroutine in
        // changeStateToDoing restores it. Only TASK_NOT_DOING starts downloads; TASK_DOING,
        // TASK_COMPLETED and TASK_ZERO all take the pause path.
        tv_action.setOnClickListener {
            it.isEnabled = false
            it.visibility = View.INVISIBLE
            progress_btn.visibility = View.VISIBLE

            changeStateToDoing(anyTaskDoing() == TASK_NOT_DOING)
        }

        tv_more_chapter.setOnClickListener {
            startActivity(UnduhanChooserActivity.createIntent(this, downloadComics?.link ?: ""))
        }

        // Three notice strings are joined with newlines. Each gets its own color span, from the
        // length recorded before its append to the length after it, so the newlines stay outside
        // the spans.
        tv_notice.text = SpannableStringBuilder().apply {
            val index = length
            append(getString(R.string.download_notice))
            setSpan(
                ForegroundColorSpan(Color.parseColor("#F44336")),
                index,
                length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            append("\n")
            val index2 = length
            append(getString(R.string.download_notice_limit))
            setSpan(
                ForegroundColorSpan(Color.parseColor("#3F51B5")),
                index2,
                length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            append("\n")
            val index3 = length
            append(getString(R.string.download_notice_thread))
            setSpan(
                ForegroundColorSpan(Color.parseColor("#F44336")),
                index3,
                length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        // The notice starts fully expanded; the toggle switches between one line and unlimited
        // lines, swaps the icon and fades rl_info in.
        tv_notice.maxLines = Int.MAX_VALUE
        iv_expand_less.setOnClickListener {
            if (tv_notice.maxLines > 1) {
                tv_notice.maxLines = 1
                iv_expand_less.setImageResource(R.drawable.ic_expand_more)
            } else {
                tv_notice.maxLines = Int.MAX_VALUE
                iv_expand_less.setImageResource(R.drawable.ic_expand_less)
            }
            rl_info.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.menu_fade_in
                )
            )
        }
    }

    /**
     * rl_menu and rl_front are shown one at a time; hiding the menu also clears the selected-count
     * text.
     */
    private fun showMenuOptions() {
        rl_menu.visibility = View.VISIBLE
        rl_front.visibility = View.GONE
    }

    private fun hideMenuOptions() {
        rl_front.visibility = View.VISIBLE
        rl_menu.visibility = View.GONE
        tv_pilih.text = ""
    }

    /**
     * Lets the selection observer skip toggles when the bar is already in the right state.
     */
    private fun getMenuOptionsVisibility(): Boolean = rl_menu.visibility == View.VISIBLE

    private fun setOnNumItemSelected(numItem: Int) {
        tv_pilih.text = "$numItem item terpilih"
    }

    /**
     * Walks the adapter positions and keeps the rows whose item id is in the selection. Each row
     * is deleted from the database, the work tagged with its id string is cancelled (the same tag
     * changeStateToDoing cancels), and its chapter files are removed. The selection is cleared at
     * the end.
     */
    private fun deleteItems() {
        val data = unduhanChapterAdapter.data
        val deleteList = mutableListOf<DownloadData>()
        for (i in data.indices)
            if (tracker.selection.contains(unduhanChapterAdapter.getItemId(i)))
                deleteList.add(data[i])
        downloadVM.delete(*deleteList.toTypedArray())
        deleteList.forEach {
            WorkManager.getInstance(this).cancelAllWorkByTag(it.id.toString())
            DownloadProvider.deleteChapterDirectory(
                PreferencesManager.init(this).downloadFolder!!,
                it
            )
        }
        hideMenuOptions()
        clearSelection()
    }

    /**
     * notifyDataSetChanged redraws the rows so that no selected highlight remains.
     */
    private fun clearSelection() {
        tracker.clearSelection()
        unduhanChapterAdapter.notifyDataSetChanged()
    }

    /**
     * Gathers every id except -1, since the selection predicate would refuse that key anyway.
     */
    private fun selectAll() {
        val selection = mutableListOf<Long>()
        for (i in 0 until unduhanChapterAdapter.itemCount) {
            if (unduhanChapterAdapter.getItemId(i) != -1L) {
                selection.add(unduhanChapterAdapter.getItemId(i))
            }
        }
        tracker.setItemsSelected(selection, true)
        unduhanChapterAdapter.notifyDataSetChanged()
    }

    /**
     * Deletion only runs from the positive button; the negative button, with a null listener, just
     * dismisses the dialog.
     */
    private fun showDialogDelete() {
        AlertDialog.Builder(this)
            .setTitle("Hapus Unduhan")
            .setMessage("Apakah anda ingin menghapus unduhan tersebut?")
            .setPositiveButton("YA, HAPUS") { _, _ -> deleteItems() }
            .setCancelable(true)
            .setNegativeButton("BATAL", null)
            .create()
            .show()
    }

    // States 3 and 4 count as running, 0 and 6 as done
    private fun anyTaskDoing(): String {
        // Only the distinct states matter. {3,1} gives TASK_DOING; {0,6} and {0} give
        // TASK_COMPLETED; {0,1} gives TASK_NOT_DOING. With three or more distinct states the
        // result is never TASK_COMPLETED, so {0,6,1} gives TASK_NOT_DOING.
        val data = unduhanChapterAdapter.data
        val listOfTaskState = data
            .map { it.state }
            .toSet().toList()

        return when (listOfTaskState.size) {
            0 -> TASK_ZERO
            1 -> when {
                listOfTaskState.getOrNull(0) == 3 || listOfTaskState.getOrNull(0) == 4 ->
                    TASK_DOING
                listOfTaskState.getOrNull(0) == 0 || listOfTaskState.getOrNull(0) == 6 ->
                    TASK_COMPLETED
                else -> TASK_NOT_DOING
            }
            2 -> when {
                listOfTaskState.contains(3) || listOfTaskState.contains(4) ->
                    TASK_DOING
                listOfTaskState.contains(0) && listOfTaskState.contains(6) ->
                    TASK_COMPLETED
                else -> TASK_NOT_DOING
            }
            else -> when {
                listOfTaskState.contains(3) || listOfTaskState.contains(4) ->
                    TASK_DOING
                else -> TASK_NOT_DOING
            }
        }
    }

    /**
     * Only unfinished rows are touched. When pausing, each row's work is cancelled and its
     * notification removed right away. A background coroutine then drops the ids from
     * DownloadProvider's worker list, waits 2.5 seconds, writes state 1 to the rows and restores
     * the button on the main thread.
     */
    private fun changeStateToDoing(enable: Boolean) {
        val allTask = unduhanChapterAdapter.data
            .filter { !it.isFinish() }
        if (!enable) {
            val listToPause = allTask
                .map { downloadData -> downloadData.copy(state = 1) }
            allTask.forEach { downloadData ->
                WorkManager.getInstance(this).cancelAllWorkByTag(downloadData.id.toString())
                Utility.cancelNotification(this, downloadData.id.toInt())
            }

            GlobalScope.launch {
                suspendWorker(allTask.map { it.id })
                delay(2500)
                downloadVM.update(*listToPause.toTypedArray())
                withContext(Dispatchers.Main) {
                    runOnUiThread {
                        progress_btn.visibility = View.GONE
                        tv_action.isEnabled = true
                        tv_action.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            GlobalScope.launch {
                // Purchased users queue every unfinished row; otherwise only the first 10 are
                // queued, in the adapter's current order. With 25 unfinished rows and no purchase,
                // 10 are set to state 4 and 15 keep their state, and a reversed list queues from
                // the other end.
                val limit = if (PreferencesManager.init(this@DetailUnduhanActivity).purchased) {
                    allTask.size
                } else {
                    10
                }
                val listToQueue = allTask
                    .map { downloadData -> downloadData.copy(state = 4) }
                    .take(limit)
                if (listToQueue.isNotEmpty()) {
                    // The rows get state 4 before their workers are set, which then own the rows.
                    downloadVM.update(*listToQueue.toTypedArray()).join()
                    DownloadProvider.setWorker(
                        listToQueue.map { downloadData -> downloadData.id },
                        this@DetailUnduhanActivity
                    )
                    // Holds the progress indicator for 2 seconds before the button comes back.
                    delay(2000)
                    withContext(Dispatchers.Main) {
                        runOnUiThread {
                            progress_btn.visibility = View.GONE
                            tv_action.isEnabled = true
                            tv_action.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher and does a read-modify-write of DownloadProvider's current worker
     * list, removing entries whose downloadId is in listOfId. The lock on the DownloadProvider
     * object keeps this update from interleaving with other code that locks the same object.
     */
    internal suspend fun suspendWorker(listOfId: List<Long>) {
        withContext(Dispatchers.IO) { synchronized(DownloadProvider) {
            val lists = DownloadProvider.getCurrentlyListWorker(this@DetailUnduhanActivity)
                .toMutableList()
            lists.removeAll { it.downloadId in listOfId }
            DownloadProvider.setCurrentlyListWorker(this@DetailUnduhanActivity, lists)
        } }
    }
}

/*
 * Reacts to a SejarahData update by copying its chapterRead into the activity and observing, once,
 * the downloads with the same name. ChapterListObserver orders those downloads by chapter number
 * and finds the finished download of the current chapter. For purchased users it wires the
 * previous and next buttons to the neighbouring downloads. It opens the current chapter offline in
 * a WebViewViewer at the saved page. Finally it either requests the reader source or, if a
 * response is already held, stops progress and signals it.
 */
package org.selsaro.appv4.ui.reader

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.selsaro.appv4.R
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.model.TextLink
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.service.download.DownloadProvider
import org.selsaro.appv4.ui.reader.viewer.webview.WebViewViewer
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class SejarahObserver(val activity: ReaderActivity, private val pref: PreferencesManager) : Observer<SejarahData> {
    override fun onChanged(data: SejarahData?) {
        activity.sejarahData.chapterRead = data?.chapterRead
        // observeOnce handles the download list a single time per update; the SejarahData is
        // passed along so saved page positions can be looked up.
        Utility.observeOnce(activity.downloadViewModel.getByName(activity.sejarahData.name.orEmpty()), activity, ChapterListObserver(data))
    }

    inner class ChapterListObserver(private val sejarah: SejarahData?) : Observer<List<DownloadData>?>, ReaderActivityOnCreateHolder {
        override val owner get() = this@SejarahObserver

        override fun onChanged(data: List<DownloadData>?) {
            // Keys compare as integers, so "Ch 9" sorts before "Ch 10"; "Ch 12.5" keys as 12, and
            // digit runs too large for Int become null.
            val regex = Regex("\\d+")
            // Sort chapters by the first number found in their title, null entries last
            val sortedChapters = data.orEmpty().sortedWith(compareBy(nullsLast<Int>()) { downloadData ->
                regex.find(downloadData.chapterText.orEmpty())?.value?.toIntOrNull()
            })

            // The current chapter must also be a finished download; otherwise idx is -1, no
            // neighbours are found and no offline viewer is built.
            val idx = sortedChapters.indexOfFirst { item ->
                item.chapterText == activity.sejarahData.chapterText && item.isFinish()
            }

            // getOrNull turns out-of-range indices into null: with 3 chapters and idx 2, nextIdx 3
            // yields no next; with idx 0, prevIdx is -1, so there is no previous.
            val nextIdx = if (idx >= 0) idx + 1 else -1
            val prevIdx = if (idx >= 1) idx - 1 else -1

            val corDatum = sortedChapters.getOrNull(idx)
            val nextDatum = sortedChapters.getOrNull(nextIdx)
            val prevDatum = sortedChapters.getOrNull(prevIdx)

            // Neighbour buttons are enabled only for purchased users; otherwise they are left
            // untouched.
            if (nextDatum != null && pref.purchased) {
                activity.textLinkNext = TextLink(nextDatum.chapterText, nextDatum.readerLink)
                activity.findViewById<AppCompatImageView>(R.id.iv_next_chapter).isEnabled = true
                activity.findViewById<AppCompatImageView>(R.id.iv_next_chapter).setOnClickListener(NextDownloadClickListener(nextDatum, this))
            }

            if (prevDatum != null && pref.purchased) {
                activity.findViewById<AppCompatImageView>(R.id.iv_prev_chapter).isEnabled = true
                activity.findViewById<AppCompatImageView>(R.id.iv_prev_chapter).setOnClickListener(PrevDownloadClickListener(prevDatum, this))
            }

            if (corDatum != null) {
                activity.resolveAdCount()
                // loadMode 1 marks offline reading, which ImageQualityClickListener checks before
                // allowing quality changes.
                activity.loadMode = 1
                activity.findViewById<ImageView>(R.id.iv_reload).visibility = View.VISIBLE
                activity.findViewById<AppCompatTextView>(R.id.tv_img_quality).text = activity.getString(R.string.image_quality_normal)
                activity.findViewById<AppCompatTextView>(R.id.tv_load_mode).text = "Offline"

                // Auto-scroll is on only when scrollAutoState is 1.
                val viewer = WebViewViewer(activity, pref.scrollAutoState == 1)
                // The saved entry for this chapter is looked up in chapterRead; when none exists,
                // reading starts at page 0.
                val recorder = sejarah?.chapterRead?.let { chapterRead ->
                    Utility.penandaBacaHelperToObject(chapterRead).data.find {
                        it.chapterText == corDatum.chapterText
                    }
                }

                // The downloaded files of this chapter become URI strings, one per page, for the
                // viewer.
                val chapters = DownloadProvider.buildReaderFromFile(pref.downloadFolder ?: "", corDatum).map {
                    it.uri.toString()
                }
                viewer.setChapters(chapters)
                activity.onStopProgress()
                activity.findViewById<FrameLayout>(R.id.viewerContainer).addView(viewer.getView())
                // The page is moved only after the chapters are set and the view is attached.
                viewer.moveToPage(recorder?.pagePosition ?: 0)

                // Saving runs in GlobalScope, so it is not tied to the activity's lifecycle.
                GlobalScope.launch { saveWebViewChapterRead(this@ChapterListObserver, viewer, corDatum) }

                activity.viewer = viewer
            }

            // The presenter fetches the source only when no response is held yet; otherwise the
            // already loaded response is shown again.
            if (activity.mReaderResponse == null) activity.presenter.getReaderSource(activity.readerLink)
            else {
                activity.onStopProgress()
                activity.onReaderResponded()
            }
        }
    }
}

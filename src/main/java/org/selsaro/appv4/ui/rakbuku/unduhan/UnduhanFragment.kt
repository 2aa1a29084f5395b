/*
 * Shows downloaded comics as a list with one row per comic name, rebuilt whenever the
 * DownloadViewModel's allDownload data changes. onCreateView registers this fragment with its
 * parent RakbukuFragment, which must also act as the RakbukuView.TabListener. onViewCreated then
 * sets up the adapter, the dismissible backup notice and the observer, in that order. Each
 * emission groups the records by name and condenses each group into a DownloadComics summary of
 * chapter count and download state. Tapping a row opens DetailUnduhanActivity for that comic.
 */
package org.selsaro.appv4.ui.rakbuku.unduhan

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_unduhan.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.UnduhanAdapter
import org.selsaro.appv4.database.download.DownloadViewModel
import org.selsaro.appv4.database.model.DownloadComics
import org.selsaro.appv4.ui.detail.unduhan.DetailUnduhanActivity
import org.selsaro.appv4.ui.rakbuku.RakbukuFragment
import org.selsaro.appv4.ui.rakbuku.RakbukuView
import org.selsaro.appv4.utils.PreferencesManager

class UnduhanFragment : Fragment(), RakbukuView.UnduhanListener {

    private lateinit var tabListener: RakbukuView.TabListener
    private lateinit var downloadVM: DownloadViewModel
    private lateinit var unduhanAdapter: UnduhanAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast runs before inflation, so this fragment can only be hosted as a child of a
        // fragment that implements TabListener.
        tabListener = parentFragment as RakbukuView.TabListener
        if (parentFragment != null) (parentFragment as RakbukuFragment).setUnduhanListener(this)
        return inflater.inflate(R.layout.fragment_unduhan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val manager = PreferencesManager.init(requireContext())

        unduhanAdapter = UnduhanAdapter {
            startActivity(
                DetailUnduhanActivity.createIntent(
                    requireContext(),
                    it
                )
            )
        }

        requireView().rv_unduhan.let {
            it.adapter = unduhanAdapter
            it.layoutManager = LinearLayoutManager(requireContext())
        }

        // The cover image host comes from stored preferences and is given to the adapter before
        // any data arrives.
        unduhanAdapter.hostImage = manager.hostCoverLocal

        val tooltip = manager.tooltip
        // The notice stays hidden once download_tip is true. A missing tooltip object counts as
        // not dismissed, so the notice is shown.
        if (tooltip?.download_tip == true) {
            requireView().tv_information.visibility = View.GONE
        } else {
            requireView().tv_information.text = getString(R.string.download_backup_notice)
            requireView().tv_information.visibility = View.VISIBLE
        }

        downloadVM = ViewModelProvider(this).get(DownloadViewModel::class.java)

        downloadVM.allDownload.observe(viewLifecycleOwner, Observer {

            // Both a null list and an empty list take the empty-state branch.
            if (!it.isNullOrEmpty()) {

                // One entry per comic, grouping its downloaded chapters by name
                val listDistinct = it.map { download ->
                    download.name ?: ""
                }.toSet().toList()

                val listUnduhan = ArrayList<DownloadComics>()
                Log.d("## Unduhan : ", "Jumlah Komik : ${listDistinct.size}")

                listDistinct.forEach { name ->

                    val downloadKomik = it.filter { download -> download.name == name }

                    Log.d("## Unduhan : ", "Komik ${downloadKomik.firstOrNull()?.name}: ${downloadKomik.size}")

                    if (downloadKomik.isNotEmpty()) {
                        // The row is seeded from the first record with jumlah 1. If its state is
                        // 3, the label shows a progress percentage: progress 30 with max 120 gives
                        // 25%. State 0 gives the finished label, and any other state gives the
                        // plain count.
                        val unduhan = DownloadComics(
                            downloadKomik[0].link ?: "",
                            downloadKomik[0].name ?: "",
                            1,
                            downloadKomik[0].img ?: "",
                            downloadKomik[0].state == 3,
                            if (downloadKomik[0].state == 3) {
                                "Mengunduh ${downloadKomik[0].chapterText} [${((downloadKomik[0].progress.toFloat() / downloadKomik[0].max.toFloat()) * 100).toInt()}%]"
                            } else if (downloadKomik[0].state == 0) {
                                "Selesai mengunduh 1 bab chapter"
                            } else null
                                ?: "1 Bab chapter"
                        )
                        // Stays true while every chapter so far has finished downloading
                        var allFinished = downloadKomik[0].state == 0
                        // Index 0 is already counted, so only later records add to jumlah. The
                        // first record in state 3 sets the downloading label and ends the scan, so
                        // chapters after it are not counted. For example, states [0,0,3,0] give
                        // jumlah 3 and the third chapter's progress.
                        for ((index, download) in downloadKomik.withIndex()) {
                            if (index > 0) {
                                unduhan.jumlah += 1
                                if (download.state == 3) {
                                    unduhan.downloading = true
                                    unduhan.chapterText =
                                        "Mengunduh ${download.chapterText} [${((download.progress.toFloat() / download.max.toFloat()) * 100).toInt()}%]"
                                    break
                                } else if (download.state == 0) {
                                    // The finished wording is kept only while every earlier
                                    // chapter is in state 0. For example, states [0,1,0] end as "3
                                    // Bab chapter".
                                    unduhan.chapterText =
                                        if (allFinished) "Selesai mengunduh ${unduhan.jumlah} bab chapter" else "${unduhan.jumlah} Bab chapter"
                                } else {
                                    allFinished = false
                                    unduhan.chapterText = "${unduhan.jumlah} Bab chapter"
                                }
                            } else {
                                // If the first record is still downloading, the row stays at one
                                // chapter with its progress label.
                                if (listOf(3).contains(download.state))
                                    break
                            }
                        }
                        listUnduhan.add(unduhan)
                    }
                }

                unduhanAdapter.setData(listUnduhan)
                requireView().tv_empty.visibility = View.GONE
                requireView().rv_unduhan.visibility = View.VISIBLE
                // The parent is only notified when its pager sits at position 3.
                if (tabListener.getPagerPosition() == 3) tabListener.setOnEmptyItems(true)
            } else {
                requireView().rv_unduhan.visibility = View.GONE
                requireView().tv_empty.visibility = View.VISIBLE
                if (tabListener.getPagerPosition() == 3) tabListener.setOnEmptyItems(true)
            }
        })

        requireView().tv_information.setOnClickListener {
            // Preferences are read again at click time. copy changes only download_tip and keeps
            // the other tooltip fields.
            val manager = PreferencesManager.init(requireContext())
            val tooltip = manager.tooltip
            manager.tooltip = tooltip?.copy(
                    download_tip = true
                )
            requireView().tv_information.visibility = View.GONE
        }
    }

    /**
     * The parent calls this through UnduhanListener. It only forwards the same empty-items signal
     * back to the tab listener.
     */
    override fun refreshState() {
        tabListener.setOnEmptyItems(true)
    }
}

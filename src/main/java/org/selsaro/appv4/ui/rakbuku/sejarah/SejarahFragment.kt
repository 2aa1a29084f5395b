/*
 * Shows the reading-history list inside a parent bookshelf fragment, opens an entry in the reader
 * or detail screen, and supports multi-select deletion. The parent must implement
 * RakbukuView.TabListener; this fragment registers itself as the parent's SejarahListener, and the
 * parent then calls selectAll, clearSelection, showDialogDelete and refreshState. A
 * SelectionTracker keyed by adapter item ids reports selection counts to the parent's menu. The
 * view model's LiveData switches between the list and the empty view.
 */
package org.selsaro.appv4.ui.rakbuku.sejarah

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_sejarah.*
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.SejarahAdapter
import org.selsaro.appv4.adapter.SejarahItemDetailsLookup
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.database.sejarah.SejarahViewModel
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.rakbuku.RakbukuFragment
import org.selsaro.appv4.ui.rakbuku.RakbukuView
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.PreferencesManager

class SejarahFragment : Fragment(), RakbukuView.SejarahListener {

    private lateinit var sejarahVM : SejarahViewModel
    private lateinit var sejarahAdapter: SejarahAdapter
    private lateinit var tabListener: RakbukuView.TabListener
    /**
     * Keys are Long ids from StableIdKeyProvider; built in onViewCreated, so listener calls
     * arriving earlier would hit an uninitialized lateinit property.
     */
    private lateinit var tracker : SelectionTracker<Long>

    /**
     * The unchecked cast of parentFragment throws if this fragment is hosted by a parent that is
     * not a TabListener.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        tabListener = parentFragment as RakbukuView.TabListener
        (parentFragment as RakbukuFragment?)?.setSejarahListener(this)
        return inflater.inflate(R.layout.fragment_sejarah, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rv_sejarah.layoutManager = LinearLayoutManager(requireContext())
        // The first lambda opens the reader, passing an empty string when readerLink is null; the
        // second opens the comic detail screen.
        sejarahAdapter = SejarahAdapter({
            val intent = ReaderActivity.createIntent(requireContext(),it.readerLink?:"", it)
            startActivity(intent)
        }, {
            val intent = DetailKomikActivity.createIntent(requireContext(), it)
            startActivity(intent)
        })
        rv_sejarah.adapter = sejarahAdapter

        // The string is the tracker's selection id; long storage matches the Long keys, and the
        // predicate lets any row be selected.
        tracker = SelectionTracker.Builder(
            "sunting sejarah",
            rv_sejarah,
            StableIdKeyProvider(rv_sejarah),
            SejarahItemDetailsLookup(rv_sejarah),
            StorageStrategy.createLongStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()

        tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()

                // With a non-empty selection the menu is shown if hidden and given the count, e.g.
                // 3 selected rows report 3. With an empty selection it is hidden only if currently
                // visible.
                when {
                    tracker.selection.size() > 0 -> {
                        if(!tabListener.getMenuOptionsVisibility()) tabListener.showMenuOptions()
                        tabListener.setOnNumItemSelected(tracker.selection.size())
                    }
                    tabListener.getMenuOptionsVisibility() -> tabListener.hideMenuOptions()
                }
            }
        })

        val manager = PreferencesManager.init(requireContext())

        // The adapter needs the tracker to draw each row's selected state.
        sejarahAdapter.tracker = tracker
        sejarahAdapter.hostImage = manager.hostCoverLocal?:""

        // A null tooltip makes the comparison false, so the notice is shown.
        if(manager.tooltip?.history_tip == true) tv_information.visibility = GONE
        else {
            tv_information.text = getString(R.string.history_notice)
            tv_information.visibility = VISIBLE
        }

        sejarahVM = ViewModelProvider(this).get(SejarahViewModel::class.java)
        sejarahVM.allSejarah.observe(viewLifecycleOwner, object : Observer<List<SejarahData>> {
            override fun onChanged(list: List<SejarahData>?) {
                if(!list.isNullOrEmpty()) {
                    // The list is reversed, so the view model's last entry is shown at the top.
                    sejarahAdapter.setData(list.reversed())
                    tv_empty.visibility = GONE
                    rv_sejarah.visibility = VISIBLE
                    // Emptiness is reported to the parent only while the pager is on its first
                    // tab.
                    if(tabListener.getPagerPosition() == 0) tabListener.setOnEmptyItems(false)
                } else {
                    sejarahAdapter.setData(emptyList())
                    rv_sejarah.visibility = GONE
                    tv_empty.visibility = VISIBLE
                    if(tabListener.getPagerPosition() == 0) tabListener.setOnEmptyItems(true)
                }
            }
        })

        tv_information.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val toolTip = PreferencesManager.init(requireContext())
                toolTip.tooltip = toolTip.tooltip?.copy(history_tip = true)
                tv_information.visibility = GONE
            }
        })
    }

    /**
     * Deletion runs only from the positive button; cancelling or the negative button closes the
     * dialog without changes.
     */
    override fun showDialogDelete() {
        AlertDialog.Builder(requireContext()).apply {
            setTitle("Hapus Sejarah")
            setMessage("Apakah anda ingin menghapus riwayat tersebut?")
            setPositiveButton("YA, HAPUS", object : DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface?, i: Int) {
                    deleteItems()
                }
            })
            setCancelable(true)
            setNegativeButton("BATAL", null)
            create().show()
        }
    }

    private fun deleteItems() {
        val list = sejarahAdapter.getData()
        val deletedItems = arrayListOf<SejarahData>()

        // Each adapter position's id is checked against the selection. With ids at positions 0 to
        // 4 and positions 1 and 3 selected, items 1 and 3 are collected.
        for(i in list.indices)
            if(tracker.selection.contains(sejarahAdapter.getItemId(i))) deletedItems.add(list[i])

        // The list is spread into the vararg; an empty selection produces a call with no
        // arguments.
        sejarahVM.delete(*deletedItems.toTypedArray())

        tabListener.hideMenuOptions()
        clearSelection()
    }

    override fun clearSelection() {
        tracker.clearSelection()
        // Redraws every row so the cleared selection is no longer drawn.
        sejarahAdapter.notifyDataSetChanged()
    }

    override fun selectAll() {
        val list = arrayListOf<Long>()
        for(i in 0 until sejarahAdapter.itemCount)
            list.add(sejarahAdapter.getItemId(i))

        // Marks every current row id selected; the selection observer then reports the full count
        // to the parent.
        tracker.setItemsSelected(list,true)
        sejarahAdapter.notifyDataSetChanged()
    }

    /**
     * Uses the LiveData's current value, so nothing is reported before the first load. Unlike the
     * observer, it reports regardless of pager position.
     */
    override fun refreshState() {
        sejarahVM.allSejarah.value?.let {
            if(!it.isNullOrEmpty()) tabListener.setOnEmptyItems(false)
            else tabListener.setOnEmptyItems(true)
        }
    }
}

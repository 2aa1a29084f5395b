/*
 * Shows the user's saved favourites in a list or grid that supports multi-select, and keeps the
 * local copy in step with the server through a presenter. Server results go into the local
 * FavoritViewModel repository, and the allFavorit observer, not the load callback, puts them on
 * the adapter. Several SharedPreferences LiveData streams (sort order, view type, upcomics)
 * re-sort or restyle the adapter whenever those settings change. The tracker's selection drives
 * the parent tab's menu, and deletion goes through the server when a member is logged in and
 * straight to the local store when not.
 */
package org.selsaro.appv4.ui.rakbuku.favorit

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_favorit.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.FavoritAdapter
import org.selsaro.appv4.adapter.FavoritItemDetailsLookup
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.favorit.FavoritViewModel
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.rakbuku.RakbukuFragment
import org.selsaro.appv4.ui.rakbuku.RakbukuView
import org.selsaro.appv4.utils.intLiveData
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.stringLiveData

class FavoritFragment : Fragment(), FavoritView.MainView, RakbukuView.FavoritListener {

    private lateinit var presenter: FavoritView.MainPresenter
    private lateinit var favoritVM: FavoritViewModel
    private lateinit var tabListener: RakbukuView.TabListener
    private lateinit var favoritAdapter: FavoritAdapter
    private lateinit var memberVM: MemberViewModel
    private lateinit var tracker: SelectionTracker<Long>
    /**
     * Id of the member from the last memberData emission, or null when logged out; it is passed
     * as-is to every getFavoritList call.
     */
    private var mMemberId: Int? = null
    /**
     * Stays true until allFavorit emits for the first time, so the member observer does not fetch
     * before the local list has been seen.
     */
    private var isFirstCreate = true
    /**
     * Starts true so onResume fetches once; cleared after a successful load and set again when the
     * observed member id changes.
     */
    private var shouldRefreshFavorite = true


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The parent fragment is used both as the tab listener and, as RakbukuFragment, registers
        // this fragment so the parent can call back into it.
        tabListener = parentFragment as RakbukuView.TabListener
        if (parentFragment != null) {
            val fragment: RakbukuFragment = parentFragment as RakbukuFragment
            fragment.setFavoritListener(this)
        }
        return inflater.inflate(R.layout.fragment_favorit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = FavoritPresenter(requireContext(), this)

        val manager = PreferencesManager.init(requireContext())

        // A view type of 1 means a single-column list, and anything else a 3-column grid; the FAB
        // icon shows the mode the user can switch to.
        if(manager.viewTypeFavorite == 1){
            requireView().rv_favorit.layoutManager = GridLayoutManager(requireContext(), 1)
            tabListener.setImageResourceFabViewType(R.drawable.ic_grid_view)
        }else{
            requireView().rv_favorit.layoutManager = GridLayoutManager(requireContext(), 3)
            tabListener.setImageResourceFabViewType(R.drawable.ic_baseline_format_list_bulleted)
        }

        favoritAdapter = FavoritAdapter {
            val intentToDetailKomik = DetailKomikActivity.createIntent(requireContext(), it)
            startActivity(intentToDetailKomik)
        }
        requireView().rv_favorit.adapter = favoritAdapter

        // StableIdKeyProvider keys rows by the adapter's item ids, which deleteItems and selectAll
        // rely on when they compare with getItemId(index).
        val keyProvider = StableIdKeyProvider(requireView().rv_favorit)
        val itemDetailsLookup = FavoritItemDetailsLookup(requireView().rv_favorit)
        val storageStrategy = StorageStrategy.createLongStorage()
        tracker = SelectionTracker.Builder<Long>(
            "sunting favorit",
            requireView().rv_favorit,
            keyProvider,
            itemDetailsLookup,
            storageStrategy
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()

        tracker.addObserver(
            object: SelectionTracker.SelectionObserver<Long>(){
                override fun onSelectionChanged() {
                    super.onSelectionChanged()
                    // The parent's menu is shown when the first item is selected, gets the running
                    // count, and is hidden when the selection empties. The visibility checks avoid
                    // repeating show or hide calls.
                    if(tracker.selection.size() > 0) {
                        if(!tabListener.getMenuOptionsVisibility()) tabListener.showMenuOptions()
                        tabListener.setOnNumItemSelected(tracker.selection.size())
                    }
                    else{
                        if(tabListener.getMenuOptionsVisibility()) tabListener.hideMenuOptions()
                    }
                }
            }
        )
        favoritAdapter.tracker = tracker

        favoritAdapter.hostImage = manager.hostCoverLocal

        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)
        // Runs on every change of the logged-in member. It flags a refresh when the id changes
        // (for example null to 5 on login), and the tooltip text differs for logged-in and
        // logged-out users.
        memberVM.memberData.observe(viewLifecycleOwner, Observer { it->
            val temp_id = mMemberId
            if(temp_id != it?.id) shouldRefreshFavorite = true

            mMemberId = it?.id
            if (it != null) {
                val tooltip = PreferencesManager.init(requireContext()).tooltip
                if(tooltip != null){
                    // favorite_tip set to true means the user dismissed the hint, so it stays
                    // hidden; a missing tooltip record shows the hint.
                    if(tooltip.favorite_tip) requireView().tv_information.visibility = View.GONE
                    else{
                        requireView().tv_information.text = getString(R.string.tooltip_hold_favorite)
                        requireView().tv_information.visibility = View.VISIBLE
                    }
                }else{
                    requireView().tv_information.text = getString(R.string.tooltip_hold_favorite)
                    requireView().tv_information.visibility = View.VISIBLE
                }
            }else{
                val tooltip = PreferencesManager.init(requireContext()).tooltip
                if(tooltip != null){
                    if(tooltip.favorite_tip) requireView().tv_information.visibility = View.GONE
                    else{
                        requireView().tv_information.text = getString(R.string.favorite_notice)
                        requireView().tv_information.visibility = View.VISIBLE
                    }
                }else{
                    requireView().tv_information.text = getString(R.string.favorite_notice)
                    requireView().tv_information.visibility = View.VISIBLE
                }
                
            }

            // Refetches only once the local list has emitted, the adapter is still empty and the
            // member changed, which avoids a duplicate fetch alongside onResume.
            if(!isFirstCreate && favoritAdapter.itemCount < 1 && shouldRefreshFavorite){
                onStartProgress()
                presenter.getFavoritList(mMemberId)
            }
        })
        
        favoritVM = ViewModelProvider(this).get(FavoritViewModel::class.java)
        favoritVM.allFavorit.observe(viewLifecycleOwner, Observer {
            // Any emission, even an empty one, marks the first load as done.
            isFirstCreate = false
            if (!it.isNullOrEmpty()){
                // Sort setting 1 sorts A-Z, 2 sorts Z-A, and any other value keeps the stored
                // order. The same mapping is used for upcomics and for the sort preference
                // observer.
                when(manager.sortFavorite){
                    1 -> favoritAdapter.setDataAZ(it)
                    2 -> favoritAdapter.setDataZA(it)
                    else -> favoritAdapter.setData(it)
                }

                requireView().tv_empty.visibility = View.GONE
                requireView().rv_favorit.visibility = View.VISIBLE

                // Empty-state changes are sent to the parent only while this tab is the current
                // pager page (position 1).
                if(tabListener.getPagerPosition() == 1) tabListener.setOnEmptyItems(false)

            }else{
                
                // The adapter is cleared explicitly so deleted or logged-out items do not linger.
                favoritAdapter.setData(emptyList())

                requireView().rv_favorit.visibility = View.GONE
                requireView().tv_empty.visibility = View.VISIBLE

                if(tabListener.getPagerPosition() == 1) tabListener.setOnEmptyItems(true)


            }
        })

        requireView().tv_information.setOnClickListener {
            val manager = PreferencesManager.init(requireContext())
            // Dismissing the hint stores favorite_tip = true on a copy of the saved tooltip
            // record.
            manager.tooltip = manager.tooltip?.copy(favorite_tip = true)
            requireView().tv_information.visibility = View.GONE
        }

        manager.prefs.stringLiveData("pref_upcomics", "").observe(viewLifecycleOwner, Observer {
            // Malformed JSON in pref_upcomics is treated like no data, and the adapter's upcomics
            // list is cleared.
            val upcomics = try {
                Gson().fromJson(it, Upcomics::class.java)
            } catch (e: Exception) {
                null
            }
            if(upcomics?.data != null){
                when (PreferencesManager.init(requireContext()).sortFavorite) {
                    1 -> favoritAdapter.setUpcomicsAZ(upcomics.data)
                    2 -> favoritAdapter.setUpcomicsZA(upcomics.data)
                    else -> favoritAdapter.setUpcomics(upcomics.data)
                }
            }else{
                favoritAdapter.setUpcomics(emptyList())
            }
        })
        
        // A new sort setting re-sorts the rows the adapter already has, with no new fetch.
        manager.prefs.intLiveData("pref_sort_favorite", 0).observe(viewLifecycleOwner, Observer {
            when (it) {
                1 -> favoritAdapter.setDataAZ(favoritAdapter.getData())
                2 -> favoritAdapter.setDataZA(favoritAdapter.getData())
                else -> favoritAdapter.setData(favoritAdapter.getData())
            }
        })

        manager.prefs.intLiveData("pref_view_type_favorite", 0).observe(viewLifecycleOwner, Observer {
            val layoutManagerCurrently = requireView().rv_favorit.layoutManager as? GridLayoutManager
            // The preference value is compared with the current span count. For example, a value
            // of 1 with a 1-span layout does nothing, while a value of 0 with a 3-span layout
            // still takes the grid branch, since 3 is not 0.
            if(layoutManagerCurrently?.spanCount != it){
                if(it == 1) {
                    favoritAdapter.changeViewType(1)
                    tabListener.setImageResourceFabViewType(R.drawable.ic_grid_view)
                }else {
                    favoritAdapter.changeViewType(3)
                    tabListener.setImageResourceFabViewType(R.drawable.ic_baseline_format_list_bulleted)
                }
            }
        })

        // Retry after a failure or while offline; it uses whatever member id was last observed.
        requireView().ll_reload.setOnClickListener {
            onStartProgress()
            presenter.getFavoritList(mMemberId)
        }

    }

    /**
     * The positive button runs deleteItems, and cancelling leaves the selection unchanged.
     */
    override fun showDialogDelete() {
        AlertDialog.Builder(requireContext())
            .setTitle("Hapus Favorit")
            .setMessage("Apakah anda ingin menghapus favorit tersebut?")
            .setPositiveButton("YA, HAPUS") { dialogInterface: DialogInterface, i: Int ->
                deleteItems()
            }
            .setCancelable(true)
            .setNegativeButton("BATAL", null)
            .create().show()
    }


    private fun deleteItems(){
        val dataFavorits = favoritAdapter.getData()

        val arraySelectedFavorit = mutableListOf<FavoritData>()
        val params = JSONObject()
        val params_ids = JSONArray()
        // Each favorite's selection key is the adapter's getItemId(index), its row id.
        dataFavorits.forEachIndexed { index, favoritData ->
            if(tracker.selection.contains(favoritAdapter.getItemId(index))) {
                arraySelectedFavorit.add(favoritData)
                params_ids.put(favoritData.favoritId)
            }
        }
        // The request body has the form {"ids":[favoritId, ...]}, in adapter order.
        params.put("ids",params_ids)

        // A logged-in member deletes on the server first, and local rows are removed only in
        // onSuccessBulkDeleteFavorit. A logged-out user's favourites exist only locally, so they
        // are deleted at once.
        if(memberVM.memberData.value != null){
            //jika user telah login
            onStartProgress()
            presenter.doBulkDeleteFavorit(params, arraySelectedFavorit)
        }else{
            //jika user belum login
            favoritVM.delete(*arraySelectedFavorit.toTypedArray())

            val arrayIdSeries = mutableListOf<Int>()
            for(index in arraySelectedFavorit.indices) {
                // Favourites with a null idseries are skipped when clearing their upcomics
                // entries.
                arraySelectedFavorit[index].idseries?.let { arrayIdSeries.add(it) }
            }
           
            val pref = PreferencesManager.init(requireContext())
            pref.removeUpcomic(*arrayIdSeries.toIntArray())
            
            tabListener.hideMenuOptions()
            clearSelection()
        }

    }
   
    override fun onResume() {
        super.onResume()
        // The flag is still set while no load has succeeded yet, or after the member changed, so
        // returning to the screen retries the fetch.
        if(shouldRefreshFavorite){
            onStartProgress()
            presenter.getFavoritList(mMemberId)
        }
    }

    override fun clearSelection() {
        tracker.clearSelection()
        // A full rebind is needed so every row drops its selected look.
        favoritAdapter.notifyDataSetChanged()
    }

    override fun selectAll() {
        val selectedPosition = mutableListOf<Long>()
        // Each position's stable id is added, so the observer reports a count equal to itemCount.
        for (index in 0 until favoritAdapter.itemCount) selectedPosition.add(favoritAdapter.getItemId(index))
        tracker.setItemsSelected(selectedPosition, true)
        favoritAdapter.notifyDataSetChanged()
    }

    override fun refreshState() {
        val favoritList = favoritVM.allFavorit.value
        // Nothing is reported until the local list has emitted at least once.
        if(favoritList != null){
            if(favoritList.isNotEmpty()) tabListener.setOnEmptyItems(false)
            else tabListener.setOnEmptyItems(true)
        }
    }


    override fun onStartProgress() {
        // Both the empty view and the reload button are hidden while a request is pending.
        requireView().tv_empty.visibility = View.GONE
        requireView().ll_reload.visibility = View.GONE
    }

    override fun onStopProgress() {
    }

    override fun onFavoritListLoaded(favoritResponse: FavoritResponse) {
        onStopProgress()
        // Any successful response, even an empty one, stops further automatic refreshes.
        shouldRefreshFavorite = false
        if(!favoritResponse.data.isNullOrEmpty()){
            //jika datanya ada
            GlobalScope.launch {

                val listFavoritData = favoritResponse.data.map { favorit ->
                    FavoritData(
                        favoritId = favorit.id,
                        idseries = favorit.idseries,
                        link = favorit.link,
                        name = favorit.name,
                        img = favorit.img,
                        tipeGenre = favorit.tipe_genre
                    )
                }
                favoritVM.repository.insert(*listFavoritData.toTypedArray())
            }
        }else{
            //jika datanya tidak ada
            if(favoritAdapter.itemCount < 1) {
                requireView().rv_favorit.visibility = View.GONE
                requireView().tv_empty.visibility = View.VISIBLE
            }
        }
    }

    override fun onSuccessBulkDeleteFavorit(selected: List<FavoritData>) {
        // The server has confirmed the delete, so the same rows are now removed locally and from
        // the saved upcomics.
        favoritVM.delete(*selected.toTypedArray())
        
        //sinkron dengan notifikasi shard pref upcomics
        val arrayIdSeries = mutableListOf<Int>()
        for(index in selected.indices) {
            selected[index].idseries?.let { arrayIdSeries.add(it) }
        }

        val pref = PreferencesManager.init(requireContext())
        pref.removeUpcomic(*arrayIdSeries.toIntArray())

        tabListener.hideMenuOptions()
        clearSelection()
        onStopProgress()
    }

    override fun onFailedLoaded(message: String) {
        onStopProgress()
        //jika load berdasarkan pull-to-refresh gagal namun terdapat data dari local db
        if(favoritAdapter.itemCount < 1) requireView().ll_reload.visibility = View.VISIBLE
    }

    override fun onFailedBulkDeleteFavorit(message: String) {
        onStopProgress()
        // The list is made visible again so the user can see that nothing was removed, and the
        // selection is kept.
        requireView().rv_favorit.visibility = View.VISIBLE
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun onOffline() {
        onStopProgress()
        // Offline always shows the reload button, even when local rows are listed.
        requireView().ll_reload.visibility = View.VISIBLE
    }


}

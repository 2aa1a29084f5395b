/*
 * Shows the saved playlist titles in a list and lets the user open, remove, share or pin each one.
 * The parent fragment must implement RakbukuView.TabListener, and a RakbukuFragment parent also
 * gets this fragment as its PlaylistListener. Pinned titles live in PreferencesManager and are
 * rewritten after each pin change or removal. The title stream from PlaylistViewModel swaps
 * between the list and the empty-text view and tells the parent about it.
 */
package org.selsaro.appv4.ui.rakbuku.playlist

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.PlaylistAdapter
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.database.playlist.PlaylistTitle
import org.selsaro.appv4.database.playlist.PlaylistViewModel
import org.selsaro.appv4.ui.detail.playlist.DetailPlaylistActivity
import org.selsaro.appv4.ui.rakbuku.RakbukuFragment
import org.selsaro.appv4.ui.rakbuku.RakbukuView
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class PlaylistFragment : Fragment(),
  RakbukuView.PlaylistListener {

  private lateinit var tabListener : RakbukuView.TabListener
  lateinit var playlistViewModel: PlaylistViewModel
  lateinit var playlistAdapter: PlaylistAdapter

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // The cast needs the parent fragment to implement TabListener; any other parent makes this
    // throw, while the RakbukuFragment cast below is optional.
    tabListener = parentFragment as RakbukuView.TabListener

    (parentFragment as? RakbukuFragment)?.setPlaylistListener(this)

    return inflater.inflate(R.layout.fragment_playlist, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val preferencesManager = PreferencesManager.init(requireContext())
    // The four callbacks are, in order: open the detail screen, confirm removal, share the titles'
    // entries, and toggle the pin. The lambdas read playlistViewModel only when run, after it is
    // assigned below.
    playlistAdapter = PlaylistAdapter(
        { playlistTitle ->
          startActivity( DetailPlaylistActivity.createIntent(requireContext(), playlistTitle) )
        },
        { playlistTitle -> showDialogRemove( playlistTitle ) },
        { playlistTitle ->
          Utility.observeOnce(playlistViewModel.getByTitle(playlistTitle.title ?: ""), this, Observer {
            // The entries are read once for this title (a null title is looked up as ""), and
            // nothing is shared when it has no entries.
            if (!it.isNullOrEmpty()) {
              ShareCompat.IntentBuilder
                  .from(requireActivity())
                  .setType("text/plain")
                  .setChooserTitle("Bagikan Komik Ke")
                  .setText(getPlaylistShareText(it)).startChooser()
            }
          })
        },
        { playlistTitle, isPinned, adapterPosition ->
          if (!isPinned) {
            // After either pin change, the adapter's whole pinned list is saved, so pins are kept
            // across launches.
            playlistAdapter.addPinToTitle(adapterPosition, playlistTitle)
            preferencesManager.pinnedPlaylistTitle = playlistAdapter.pinnedTitleData
          } else {
            playlistAdapter.removePinFromTitle(adapterPosition, playlistTitle)
            preferencesManager.pinnedPlaylistTitle = playlistAdapter.pinnedTitleData
          }
        }
    )

    requireView().findViewById<RecyclerView>( R.id.rv_playlist ).run {
      layoutManager = LinearLayoutManager(requireContext())
      adapter = playlistAdapter
    }
    // Pins and display settings are set before the observer first delivers data.
    playlistAdapter.setPinnedTitle(preferencesManager.pinnedPlaylistTitle)
    playlistAdapter.setDayNight(preferencesManager.isDayNightMode)
    playlistAdapter.hostImage = preferencesManager.hostCoverLocal

    playlistViewModel = ViewModelProvider(this)[PlaylistViewModel::class.java]
    playlistViewModel.getAllTitle.observe(viewLifecycleOwner) {
      if (!it.isNullOrEmpty()) {
        playlistAdapter.setData(it)
        requireView().findViewById<TextView>(R.id.tv_empty).isGone = true
        requireView().findViewById<RecyclerView>(R.id.rv_playlist).isVisible = true
      }
      else {
        playlistAdapter.setData(emptyList())
        requireView().findViewById<RecyclerView>(R.id.rv_playlist).isGone = true
        requireView().findViewById<TextView>(R.id.tv_empty).isVisible = true
      }
      // Each emission, empty or not, reports true to the parent, but only while its pager is at
      // position 2.
      if (tabListener.getPagerPosition() == 2) tabListener.setOnEmptyItems(true)
    }

  }

  fun getPlaylistShareText(listPlaylistData: List<PlaylistData>): String {
    // toSet drops repeated names and keeps first-seen order, so names [A, B, A] are listed as "1.
    // A" and "2. B".
    val listComic = listPlaylistData.map { it.name }.toSet()
    return StringBuilder()
        .append("Ayo baca komik di Selsaro, aplikasi yang nyaman, lengkap, dan terupdate.\n")
        .append("Berikut ini judul-judul komik kesukaan saya :\n\n")
        .apply {
          listComic.forEachIndexed { index, comic -> append("${index + 1}. $comic\n") }
        }
        .append("\nBaca komik terupdate dan terlengkap hanya di mangareader.example")
        .toString()
  }

  private fun showDialogRemove(playlistTitle: PlaylistTitle) {
    AlertDialog.Builder(requireContext())
      .setTitle("Hapus koleksi ${playlistTitle.title}")
      .setMessage("Apakah anda yakin akan menghapus koleksi ini ?")
      .setPositiveButton("Ya") { dialog, _ ->
        dialog.dismiss()
        // Removing a title also strips it from the pinned list, and that list is then saved so
        // stale pins are not restored.
        playlistViewModel.clearByTitle( playlistTitle.title ?: "" )
        val tempPinned = playlistAdapter.pinnedTitleData.toMutableList().apply {
          removeAll {
            it == playlistTitle.title
          }
        }
        playlistAdapter.setPinnedTitle(tempPinned)
        PreferencesManager.init(requireContext()).run {
          pinnedPlaylistTitle = playlistAdapter.pinnedTitleData
        }
      }
      .setNegativeButton("Batal") { dialog, _ -> dialog.dismiss() }
      .setCancelable(true)
      .create()
      .show()
  }

  override fun refreshState() {
    // Reports true to the parent without checking the current list.
    tabListener.setOnEmptyItems(true)
  }

}

/*
 * Shows the overview tab of a comic detail screen: cover, origin flag, synopsis, info fields,
 * genre and preview lists, and a short preview of comments. onAttach takes the host as
 * TabListener, and onCreateView registers the fragment as the host activity's overviewListener.
 * onViewCreated builds the presenter and the three adapters, and the host then calls setupView,
 * which fills the static views and starts the comment request. The MainView callbacks update the
 * counters, the list and the empty or reload state. Two activity-result launchers merge a reply
 * into the list or reload the overview after the full comment screen closes.
 */
package org.selsaro.appv4.ui.detail.komik.overview

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import java.net.URL
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.GenreAdapter
import org.selsaro.appv4.adapter.KomentarAdapter
import org.selsaro.appv4.adapter.PratinjauAdapter
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.detail.komik.DetailKomikResponse
import org.selsaro.appv4.ui.detail.komik.DetailKomikView.OverviewListener
import org.selsaro.appv4.ui.detail.komik.DetailKomikView.TabListener
import org.selsaro.appv4.ui.detail.komik.overview.OverviewView.MainPresenter
import org.selsaro.appv4.ui.detail.komik.overview.OverviewView.MainView
import org.selsaro.appv4.ui.komentar.KomentarActivity
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

class OverviewFragment : Fragment(), MainView, OverviewListener {
    /**
     * Created in onViewCreated; setupView and the reload handlers need it, so setupView must not
     * run before the view exists.
     */
    private lateinit var overviewPresenter: MainPresenter
    /**
     * Null until setupView runs, so startForResultComment can reload comments only once a series
     * has been shown.
     */
    private var idSeries: Int? = null
    private lateinit var komentarAdapter: KomentarAdapter
    private lateinit var pratinjauAdapter: PratinjauAdapter
    private lateinit var genreAdapter: GenreAdapter
    /**
     * Assigned in onAttach from the host context; supplies the member id for comment requests and
     * the link used for sharing and the full comment list.
     */
    private lateinit var tabListener: TabListener
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as DetailKomikActivity?)?.overviewListener = this
        return inflater.inflate(R.layout.fragment_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        overviewPresenter = OverviewPresenter(requireContext(), this)
        // Flexbox in ROW direction with SPACE_AROUND wraps genre chips onto as many lines as
        // needed.
        requireView().findViewById<RecyclerView>(R.id.rv_genre).layoutManager = FlexboxLayoutManager(
            requireContext()
        ).apply {
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.SPACE_AROUND
        }
        genreAdapter = GenreAdapter()
        requireView().findViewById<RecyclerView>(R.id.rv_genre).adapter = genreAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_pratinjau).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        pratinjauAdapter = PratinjauAdapter()
        requireView().findViewById<RecyclerView>(R.id.rv_pratinjau).adapter = pratinjauAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_komentar).layoutManager = LinearLayoutManager(requireContext())
        // Both item callbacks open DetailKomentarActivity through startForResultReply, the first
        // with only the comment id and the second with the whole item, so a reply made there is
        // merged back here.
        komentarAdapter = KomentarAdapter({ idKomentar, _, _ ->
            startForResultReply.launch(DetailKomentarActivity.createIntent(requireContext(), komentarId = idKomentar))
        }, {
            startForResultReply.launch(DetailKomentarActivity.createIntent(requireContext(), komentarId = it.id, data = it))
        }, chapterTextEnabled = true) { _, _ -> }
        requireView().findViewById<RecyclerView>(R.id.rv_komentar).adapter = komentarAdapter
    }

    override fun setupView(detailKomikResponse: DetailKomikResponse) {
        // Kept for reloads triggered from startForResultComment.
        idSeries = detailKomikResponse.idseries
        requireView().findViewById<LinearLayout>(R.id.ll_reload)
            ?.setOnClickListener {
                onStartProgress()
                overviewPresenter.getKomentarOverviewList(detailKomikResponse.idseries.toString(), tabListener.memberData?.id)
            }
        onStartProgress()
        overviewPresenter.getKomentarOverviewList(detailKomikResponse.idseries.toString(), tabListener.memberData?.id)
        // komik, its img and its sinopsis are asserted non-null, so the response must carry all
        // three.
        val komik = detailKomikResponse.komik!!
        ImageUtil.fromUrl(requireContext().applicationContext, komik.img!!, requireView().findViewById(R.id.iv_komik))
        // Trimmed and lowercased before matching, so " Manhwa " selects the South Korea flag; any
        // other type leaves the flag image unchanged.
        komik.tipe?.lowercase()?.trim()?.let { tipe ->
            when (tipe) {
                "manga" -> requireView().findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_japan)
                "manhua" -> requireView().findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_china)
                "manhwa" -> requireView().findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_south_korea)
            }
        }
        Utility.setExpandableText(requireView().findViewById(R.id.tv_sipnosis),
            "" , komik.sinopsis!!, 15)
        // justificationMode exists only from API 29 (Q); older devices use Utility.justify on the
        // same view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requireView().findViewById<TextView>(R.id.tv_sipnosis).justificationMode =
                Layout.JUSTIFICATION_MODE_INTER_WORD
        } else {
            Utility.justify(requireView().findViewById(R.id.tv_sipnosis))
        }

        // The three info fields are set only when informasi is present; each value is trimmed.
        detailKomikResponse.informasi?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tv_komikus).text = it.Komikus?.trim()
            requireView().findViewById<AppCompatTextView>(R.id.tv_status).text = it.Status?.trim()
            requireView().findViewById<AppCompatTextView>(R.id.tv_skor).text = it.Skor?.trim()
        }

        // The plus sign is stripped from the rating, so "17+" shows as "Min. 17 Tahun".
        requireView().findViewById<AppCompatTextView>(R.id.tv_umur).text = "Min. ${komik.rate?.replace("+", "")?.trim()} Tahun"

        komik.genres?.let { genres ->
            genreAdapter.setData(genres)
        }
        komik.preview?.let { preview ->
            pratinjauAdapter.setData(preview)
        }

        requireView().findViewById<LinearLayout>(R.id.ll_action_share).setOnClickListener {
            val url = "https://share.comicsite.example${
                URL(tabListener.getLink.split("?json")[0]).path
            }"
            ShareCompat.IntentBuilder.from(requireActivity())
                .setType("text/plain")
                .setChooserTitle("Bagikan Komik Ke")
                .setText(url)
                .startChooser()
        }
        // Opens the full comment list for this series; its result comes back through
        // startForResultComment.
        requireView().findViewById<AppCompatTextView>(R.id.tv_all_komentar).setOnClickListener {
            startForResultComment.launch(
                KomentarActivity.createIntent(
                    requireContext(),
                    "path.series",
                    tabListener.getLink,
                    null,
                    komik.name,
                    detailKomikResponse.idseries.toString(),
                    null
                )
            )
        }
    }

    /**
     * On RESULT_OK, a Komentar in the reply extra is handed to komentarAdapter.updateData; a
     * cancelled or empty result changes nothing.
     */
    private val startForResultReply =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    intent.getParcelableExtra<Komentar>("selsaro.intent.extra.EXTRA_REPLY")?.let { reply ->
                        komentarAdapter.updateData(reply)
                    }
                }
            }
        }

    // Reloads the comment overview and updates the counters after returning from the comment list
    val startForResultComment =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Reloads only when setupView has already stored a series id.
                result.data?.let { intent ->
                    idSeries?.let { idseries ->
                        overviewPresenter.getKomentarOverviewList(idseries.toString(), tabListener.memberData?.id)
                    }
                    // Counts come back as strings; a missing or non-numeric value turns into null
                    // and its label is left as it is.
                    val actionCount = intent.getStringExtra("selsaro.intent.extra.EXTRA_KOMENTAR_ACTION_COUNT")?.toIntOrNull()
                    val komentarCount = intent.getStringExtra("selsaro.intent.extra.EXTRA_KOMENTAR_COUNT")?.toIntOrNull()
                    if(actionCount != null) {
                        // A negative action count leaves the like label unchanged, and zero blanks
                        // it.
                        if (actionCount >= 0) {
                            requireView().findViewById<TextView>(R.id.tv_like).text =
                                if (actionCount > 0) actionCount.toString() else ""
                        }
                        // The comment badge shows actions plus comments, e.g. 3 and 5 give "8"; a
                        // sum of zero shows nothing.
                        komentarCount?.let { count -> requireView().findViewById<TextView>(R.id.tv_comment).text = if((actionCount + count) > 0) (actionCount + count).toString() else "" }
                    }
                    // Without a comment count the link text stays as it was; zero drops the number
                    // from the label.
                    komentarCount?.let { komentarCount ->
                        if(komentarCount > 0) {
                            requireView().findViewById<AppCompatTextView>(R.id.tv_all_komentar).text = "Lihat semua komentar (${komentarCount})"
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.tv_all_komentar).text = "Lihat semua komentar"
                        }
                    }
                }
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement TabListener, or the cast throws here.
        tabListener = context as TabListener
    }

    /**
     * Hides the empty and reload views so only the spinner shows while a request runs.
     */
    override fun onStartProgress() {
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_bar)
            ?.visibility = View.VISIBLE
    }

    override fun onStopProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar)
            ?.visibility = View.GONE
    }

    override fun onKomentarListOverviewLoaded(komikOverviewResponse: KomikOverviewResponse) {
        onStopProgress()
        // Missing totals count as zero, so the like label and comment badge are blank rather than
        // "0".
        val actionCount = komikOverviewResponse.total_komik_action ?: 0
        val komentarCount = komikOverviewResponse.total_komentar ?: 0
        requireView().findViewById<TextView>(R.id.tv_like)?.text = if(actionCount > 0) actionCount.toString() else ""
        requireView().findViewById<TextView>(R.id.tv_comment).text = if((actionCount + komentarCount) > 0) (actionCount + komentarCount).toString() else ""
        // A non-empty list fills the adapter and the link shows the total; otherwise the list is
        // cleared and the empty message invites a first comment.
        if(!(komikOverviewResponse.data.isNullOrEmpty())) {
            requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
            komentarAdapter.setData(komikOverviewResponse.data ?: listOf())
            requireView().findViewById<AppCompatTextView>(R.id.tv_all_komentar).text = "Lihat semua komentar (${komentarCount})"
        } else {
            komentarAdapter.setData(listOf())
            requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tv_all_komentar).text = "Tambahkan komentar"
        }
    }

    override fun onFailedLoadKomentarListOverview(message: String, komikOverviewResponse: KomikOverviewResponse?) {
        onStopProgress()
        // This exact message with a response present is treated as an empty list, not an error.
        if(message.equals("data komentar tidak ada.") && komikOverviewResponse != null) {
            komentarAdapter.setData(listOf())
            requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tv_all_komentar).text = "Tambahkan komentar"
        } else {
            // Any other failure shows the reload button only when no comments are listed, so
            // comments already on screen stay visible.
            if(komentarAdapter.itemCount < 1) {
                requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Detaches from the host and force-cancels AndroidNetworking requests tagged
     * "fan.get.komentar.overview" before the fragment is destroyed.
     */
    override fun onDestroy() {
        (activity as DetailKomikActivity?)?.overviewListener = null
        AndroidNetworking.forceCancel("fan.get.komentar.overview")
        super.onDestroy()
    }

    /**
     * Stops the spinner, shows a toast and offers the reload button, which repeats the request.
     */
    override fun onOffline() {
        onStopProgress()
        Toast.makeText(context, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.VISIBLE
    }
}

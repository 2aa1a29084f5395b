/*
 * Shows a report screen. It reads the report type and the reference from the launching intent,
 * asks LaporanPresenter for the problems that match that type, and lets the user pick one problem
 * before sending. The presenter answers through the LaporanView.MainView callbacks, which switch
 * between a progress bar, a reload control and a blocking dialog while sending. Chapter reports
 * load the chapter list, and both comment types share the comment list. A successful send closes
 * the screen, and a failed load leaves the reload control visible for a retry.
 */
package org.selsaro.appv4.ui.laporan

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import kotlinx.android.synthetic.main.activity_laporan.*

import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ProblemAdapter
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class LaporanActivity : AppCompatActivity(), LaporanView.MainView {

    private lateinit var presenter: LaporanPresenter
    private lateinit var loading: AlertDialog
    private lateinit var problemAdapter: ProblemAdapter

    /**
     * Read lazily from the intent. A missing extra gives an empty string, which matches no type,
     * so no title is set and no list is ever loaded.
     */
    private val typeLaporan: String by lazy { intent.getStringExtra(EXTRA_TYPE_LAPORAN) ?: "" }
    private val memberId: Int by lazy { intent.getIntExtra(EXTRA_MEMBER_ID, 0) }
    private val refferal: String by lazy { intent.getStringExtra(EXTRA_REFFERAL) ?: "" }

    companion object {
        const val EXTRA_TYPE_LAPORAN = "selsaro.intent.extra.EXTRA_TYPE_LAPORAN"
        const val EXTRA_MEMBER_ID = "selsaro.intent.extra.EXTRA_MEMBER_ID"
        const val EXTRA_REFFERAL = "selsaro.intent.extra.EXTRA_REFFERAL"

        const val TYPE_CHAPTER = "chapter"
        const val TYPE_KOMENTAR = "komentar"
        const val TYPE_BALASAN = "balasan"

        /**
         * Builds the intent this screen expects. The type must be one of the TYPE_ constants, or
         * the screen loads nothing.
         */
        fun createIntent(context: Context, type: String, memberId: Int, refferal: String): Intent {
            return Intent(context, LaporanActivity::class.java).apply {
                putExtra(EXTRA_TYPE_LAPORAN, type)
                putExtra(EXTRA_MEMBER_ID, memberId)
                putExtra(EXTRA_REFFERAL, refferal)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the inflated layout. The
        // status bar is tinted by hand only below API level M, and only with the non-day-night
        // theme.
        val preferencesManager = PreferencesManager.init(this)
        if (preferencesManager.isDayNightMode) setTheme(R.style.AppThemeDayNight)
        else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_laporan)
        // The presenter and the dialog must exist before the listeners and the first load below,
        // because those call into them.
        presenter = LaporanPresenter(this, this)
        loading = Utility.setProgressDialog(this)

        toolbar.setNavigationOnClickListener { finish() }
        when(typeLaporan) {
            TYPE_CHAPTER -> toolbar.title = "Laporkan Chapter"
            TYPE_KOMENTAR -> toolbar.title = "Laporkan Komentar"
            // A reply report uses the same title as a comment report.
            TYPE_BALASAN -> toolbar.title = "Laporkan Komentar"
        }
        // Tapping the already selected problem clears the selection
        problemAdapter = ProblemAdapter { problem ->
            if (problemAdapter.getSelected() != problem) problemAdapter.setSelected(problem)
            else problemAdapter.setSelected(null)
        }
        // Problem chips are laid out in rows that start from the left edge.
        rv_problems.layoutManager = FlexboxLayoutManager(this).apply {
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.FLEX_START
        }
        rv_problems.adapter = problemAdapter

        btn_submit.setOnClickListener {
            if (problemAdapter.getSelected() != null) {
                // The body carries the report type as kategori, the reference, and the chosen
                // problem string. For example, a chapter report sends kategori "chapter". Nothing
                // is sent while no problem is selected.
                presenter.kirimLaporan(JSONObject().apply {
                    put("kategori", typeLaporan)
                    put("refferal", refferal)
                    put("problem", problemAdapter.getSelected())
                })
            } else Toast.makeText(this, "Harap pilih permasalahan.", Toast.LENGTH_SHORT).show()
        }
        // A retry uses the same type dispatch as the first load below.
        ll_reload.setOnClickListener {
            when(typeLaporan) {
                TYPE_KOMENTAR, TYPE_BALASAN -> presenter.getKomentarProblems()
                TYPE_CHAPTER -> presenter.getChapterProblems()
            }
        }

        when(typeLaporan) {
            TYPE_KOMENTAR, TYPE_BALASAN -> presenter.getKomentarProblems()
            TYPE_CHAPTER -> presenter.getChapterProblems()
        }
    }

    /**
     * Hides the reload control so that it can't be tapped while a load is running.
     */
    override fun onStartProgress() {
        ll_reload.visibility = View.GONE
        progress_bar.visibility = View.VISIBLE
    }

    override fun onStopProgress() {
        progress_bar.visibility = View.GONE
    }

    override fun onStartSending() {
        loading.show()
    }

    override fun onStopSending() {
        loading.dismiss()
    }

    /**
     * A null note clears the text. A null problem list leaves the adapter's current items in
     * place.
     */
    override fun onProblemsLoaded(response: LaporanResponse) {
        onStopProgress()
        tv_note.text = response.note ?: ""
        response.problems?.let { problemAdapter.setData(it) }
    }

    /**
     * Dismisses the dialog before finishing, so it is not left attached to a closing activity.
     */
    override fun onLaporanSent() {
        onStopSending()
        Toast.makeText(this, "Laporan terkirim.", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onFailedKirimLaporan(message: String) {
        onStopSending()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The message is not shown. The reload control becomes visible instead, so the user can retry.
     */
    override fun onFailed(message: String) {
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
    }

    /**
     * Resets both indicators because it can follow either flow. In the presenter it is reached
     * only from kirimLaporan, and before the dialog is shown.
     */
    override fun onOffline() {
        onStopSending()
        onStopProgress()
        Toast.makeText(this, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
    }
}

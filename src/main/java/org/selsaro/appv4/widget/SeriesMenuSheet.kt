/*
 * Shows a per-chapter action sheet over the series detail screen with three actions. It can toggle
 * the chapter's read mark through the activity, open a bug report for the chapter, or open its
 * comments. Every action closes the sheet after it runs, and the sheet opens fully expanded
 * without a collapsed state.
 */
package org.selsaro.appv4.widget

import android.content.Intent
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Chapter
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.komentar.KomentarActivity
import org.selsaro.appv4.ui.laporan.LaporanActivity
import org.selsaro.appv4.ui.login.LoginActivity

class SeriesMenuSheet(
    private val activity: DetailKomikActivity,
    private val idseries: String,
    private val seriesName: String,
    private val chapter: Chapter,
    isMarked: Boolean
) : BottomSheetDialog(activity) {
    private var mBehavior: BottomSheetBehavior<*>? = null

    init {
        val view = activity.layoutInflater.inflate(R.layout.sheet_series_menu, null)
        setContentView(view)
        mBehavior = BottomSheetBehavior.from(view.parent as ViewGroup)
        //initialize
        findViewById<AppCompatTextView>(R.id.tv_title)!!.text =
            chapter.judul?.ifEmpty { "Chapter" }
        findViewById<AppCompatTextView>(R.id.tv_cancel_reading)!!.text =
            if (!isMarked) "Tandai telah dibaca" else "Batalkan telah dibaca"

        // isMarked is fixed when the sheet is built, so the label above and the action chosen here
        // both follow that one value; a null title is passed on as an empty string.
        findViewById<AppCompatTextView>(R.id.tv_cancel_reading)!!.setOnClickListener {
            if (isMarked == false)
                activity.addMarkChapter(chapter.judul ?: "")
            else
                activity.cancelMarkChapter(chapter.judul ?: "")
            dismiss()
        }
        findViewById<AppCompatTextView>(R.id.tv_bug_report)!!.setOnClickListener {
            val mMemberData = activity.mMemberData
            val id = mMemberData?.id
            // Reporting needs a signed-in member: with no member data or no member id, the user is
            // sent to LoginActivity instead.
            if (id != null) {
                val intent = LaporanActivity.createIntent(
                    context, "chapter",
                    id, "${seriesName} ${chapter.judul}"
                )
                context.startActivity(intent)
            } else
                context.startActivity(Intent(context, LoginActivity::class.java))
            dismiss()
        }
        findViewById<AppCompatTextView>(R.id.tv_goto_komentar)!!.setOnClickListener {
            // Without a chapter id no comments screen is opened, but the sheet is still dismissed
            // below.
            chapter.idchapter?.let { idchapt ->
                val intent = KomentarActivity.createIntent(
                    context,
                    path = "path.chapter",
                    url = activity.getLink,
                    readerLink = chapter.reader_link,
                    chapterText = "${seriesName} ${chapter.judul}",
                    idSeries = idseries,
                    idChapter = chapter.idchapter.toString(),
                )
                context.startActivity(intent)
            }
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        mBehavior?.skipCollapsed = true
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }
}

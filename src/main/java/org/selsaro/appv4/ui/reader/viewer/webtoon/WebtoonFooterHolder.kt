/*
 * Binds the footer shown at the end of a chapter in the webtoon reader: the reaction grid, a
 * comment preview, the next-chapter panel and a premium promotion. Each bindItem call builds fresh
 * reaction and comment adapters and routes their taps to the caller's lambdas. It then sets every
 * section's text and visibility from FooterData and PreferencesManager. While footerData.data is
 * null, a progress bar stands in for the social section. A next chapter counts as available only
 * when its link contains "http".
 */
package org.selsaro.appv4.ui.reader.viewer.webtoon

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import kotlinx.android.extensions.LayoutContainer

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.KomentarAdapter
import org.selsaro.appv4.adapter.ReactionAdapter
import org.selsaro.appv4.database.model.TextLink
import org.selsaro.appv4.ui.purchase.tutorial.PurchaseTutorialActivity
import org.selsaro.appv4.utils.PreferencesManager

class WebtoonFooterHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {

    /**
     * Both adapters are replaced on every bindItem call, so they only ever hold the current item's
     * data.
     */
    private var reactionAdapter : ReactionAdapter? = null
    private var komentarAdapter : KomentarAdapter? = null

    fun bindItem(
        footerData: FooterData,
        onClickAction: (ReactionAdapter.Reaction, Int?) -> Unit,
        onClickNext: (TextLink) -> Unit,
        onClickGotoKomentar: (Int?, String?, String?) -> Unit
    ) {
        // Forwards a tap only when the tapped reaction's name differs from data.komik_action, so
        // tapping the reaction already stored does nothing. When data is null, komik_action is
        // null and every tap is forwarded.
        reactionAdapter = ReactionAdapter(onClickAction = {
            if (footerData.data?.komik_action != it.name){
                onClickAction(it, footerData.chapterId)
            }
        })

        containerView.apply {
            // The reaction items are laid out in a row with even space around them.
            findViewById<RecyclerView>(R.id.rv_reactions).layoutManager = FlexboxLayoutManager(context).apply {
                flexDirection = FlexDirection.ROW
                justifyContent = JustifyContent.SPACE_AROUND
            }
            findViewById<RecyclerView>(R.id.rv_reactions).adapter = reactionAdapter

            findViewById<RecyclerView>(R.id.rv_komentar).layoutManager = LinearLayoutManager(containerView.context)
            // A row tap (reply) and a long tap both open the comment screen for this chapter,
            // with the same arguments as fl_goto_komentar. Chapter labels are not shown.
            komentarAdapter = KomentarAdapter(
                onReplyClick = { _ ->
                    onClickGotoKomentar(footerData.chapterId,footerData.current?.text,footerData.current?.link)
                },
                onLongTap = { _, _ ->
                    onClickGotoKomentar(footerData.chapterId,footerData.current?.text,footerData.current?.link)
                },
                chapterTextEnabled = false,
                // liking comments is not handled in the reader footer
                onLikeClick = { _, _, _ ->
                }
            )
            findViewById<RecyclerView>(R.id.rv_komentar).adapter = komentarAdapter

            findViewById<FrameLayout>(R.id.fl_goto_komentar).setOnClickListener {
                onClickGotoKomentar(footerData.chapterId,footerData.current?.text,footerData.current?.link)
            }

            // Builds the heading from the type, the title and the current chapter's text, joined
            // by single spaces.
            findViewById<AppCompatTextView>(R.id.tv_title_reactions).text = StringBuilder()
                .append(footerData.tipe)
                .append(" ")
                .append(footerData.judul)
                .append(" ")
                .append(footerData.current?.text)
                .toString()

            val next = footerData.next
            // The next-chapter button appears only for an http link. A null or relative link shows
            // the "not yet available" text instead. INVISIBLE keeps the button's space in the
            // layout.
            if (next != null && next.link?.contains("http") == true) {
                findViewById<AppCompatTextView>(R.id.tv_next_name).text = "${footerData.judul} ${next.text}"
                findViewById<AppCompatButton>(R.id.btn_next_chapter).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.btn_next_chapter).setOnClickListener {
                    onClickNext(next)
                }
            } else {
                findViewById<AppCompatTextView>(R.id.tv_next_name).text = "Chapter berikutnya belum tersedia"
                findViewById<AppCompatButton>(R.id.btn_next_chapter).visibility = View.INVISIBLE
            }


            val data = footerData.data
            if (data != null) {

                // Once the social data has arrived, the spinner goes away for good and the counts,
                // reactions and comments below are filled in.
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                // A null total hides the response count entirely rather than showing zero.
                if (data.total_action != null) {
                    findViewById<AppCompatTextView>(R.id.tv_responses_count).text = StringBuilder()
                        .append(data.total_action)
                        .append(" Tanggapan")
                        .toString()
                    findViewById<AppCompatTextView>(R.id.tv_responses_count).visibility = View.VISIBLE
                } else {
                    findViewById<AppCompatTextView>(R.id.tv_responses_count).visibility = View.GONE
                }

                // A null comment total is shown as "0 Komentar".
                findViewById<AppCompatTextView>(R.id.tv_title_komentar).text = StringBuilder()
                    .append(data.total_komentar ?: 0)
                    .append(" Komentar")
                    .toString()

                // The six reactions keep a fixed order. Their keys are the names that the click
                // filter in bindItem compares against komik_action.
                reactionAdapter?.apply {
                    val reactions = listOf(
                        ReactionAdapter.Reaction(
                            "like",
                            R.drawable.reaction_like,
                            "Suka",
                            data.action_like
                        ),
                        ReactionAdapter.Reaction(
                            "love",
                            R.drawable.reaction_love,
                            "Super",
                            data.action_love
                        ),
                        ReactionAdapter.Reaction(
                            "haha",
                            R.drawable.reaction_haha,
                            "Haha",
                            data.action_haha
                        ),
                        ReactionAdapter.Reaction(
                            "wow",
                            R.drawable.reaction_wow,
                            "Wow",
                            data.action_wow
                        ),
                        ReactionAdapter.Reaction(
                            "sad",
                            R.drawable.reaction_sad,
                            "Sedih",
                            data.action_sad
                        ),
                        ReactionAdapter.Reaction(
                            "angry",
                            R.drawable.reaction_angry,
                            "Marah",
                            data.action_angry
                        )
                    )
                    setData(reactions)
                    // A reaction is highlighted only when komik_liked is above zero, and null
                    // counts as zero. For example, komik_liked = 0 with komik_action = "love"
                    // leaves nothing selected, yet a tap on "love" is still swallowed by the click
                    // filter.
                    if ((data.komik_liked ?: 0) > 0) {
                        setSelected(data.komik_action)
                    } else {
                        setSelected(null)
                    }
                }
                // When the comment list is null, the freshly built comment adapter is left as
                // constructed.
                data.data?.let {
                    komentarAdapter?.setData(it)
                }

                findViewById<RelativeLayout>(R.id.rl_social).visibility = View.VISIBLE
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_social).visibility = View.INVISIBLE
            }


            // Repeats the http check used for the button, so both the next-chapter panel and the
            // button agree on whether a next chapter exists.
            val isContainNextChapter = footerData.next?.link?.let {
                it.contains("http")
            } ?: false

            val manager = PreferencesManager.init(containerView.context)

            // There are three cases. With no next chapter, ll_next is VISIBLE and ll_load_chapter
            // is INVISIBLE. With a next chapter that is already loaded, both are GONE. With a next
            // chapter not yet loaded, the marathon preference decides which of the two panels
            // shows.
            if (footerData.isNextChapterLoaded || !isContainNextChapter) {
                findViewById<LinearLayout>(R.id.ll_next).visibility = if (isContainNextChapter) View.GONE else View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_load_chapter).visibility = if (isContainNextChapter) View.GONE else View.INVISIBLE

            } else {
                // In marathon mode the loading panel shows and ll_next is removed. Otherwise
                // ll_next shows and the loading panel only keeps its space.
                with(manager.isMarathon) {
                    findViewById<LinearLayout>(R.id.ll_next).visibility = if (this) View.GONE else View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_load_chapter).visibility = if (this) View.VISIBLE else View.INVISIBLE
                }
            }

            // The premium box is hidden when the wording has no title, or when the stored purchase
            // flag is set. The description may still be null when the title is present.
            val titlePremium = manager.wording?.premium_container_title
            if (titlePremium.isNullOrEmpty() || manager.purchased){
                findViewById<LinearLayout>(R.id.ll_premium).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll_premium).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tv_title_premium).text = titlePremium
                findViewById<AppCompatTextView>(R.id.tv_desc_premium).text = manager.wording?.premium_container_desc
                findViewById<AppCompatButton>(R.id.btn_premium).setOnClickListener {
                    // Opens the purchase tutorial using the footer view's context.
                    containerView.context?.apply {
                        startActivity(Intent(this, PurchaseTutorialActivity::class.java))
                    }
                }
            }

        }

    }
}

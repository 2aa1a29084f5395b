/*
 * Lists comments fetched by a presenter in a paged RecyclerView, with the presenter reporting back
 * through the MyCommentView.MainView callbacks. onViewCreated builds the presenter and adapter,
 * then asks for page 1 with 15 items; pull-to-refresh and the reload button repeat that same
 * request. Success callbacks either replace or append the adapter data, then rewire the load-more
 * text with the response's next cursor. Failure and offline callbacks switch between the empty
 * text, the reload button and toasts. The reply returned from a comment's detail screen is written
 * back into the adapter.
 */
package org.selsaro.appv4.ui.profile.komentarsaya.comment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.androidnetworking.AndroidNetworking
import kotlinx.android.synthetic.main.fragment_my_comment.*
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.MyCommentAdapter
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.komentar.KomentarActivity
import org.selsaro.appv4.ui.profile.komentarsaya.KomentarSayaView

class MyCommentFragment : Fragment(), MyCommentView.MainView {
    /**
     * Assigned in onViewCreated before any listener that calls it is registered.
     */
    lateinit var presenter: MyCommentView.MainPresenter
    private lateinit var myCommentAdapter: MyCommentAdapter
    private var tabListener: KomentarSayaView.TabListener? = null

    // Updates the edited comment in the list when the detail screen returns a reply
    private val startForResultReply = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Komentar? = result.data?.getParcelableExtra(
                "selsaro.intent.extra.EXTRA_REPLY"
            )
            // A RESULT_OK without the reply extra leaves the list unchanged.
            data?.let {
                myCommentAdapter.updateData(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        presenter = MyCommentPresenter(requireContext(), this)

        // The first lambda opens the comment's thread. A comment with a chapter id uses
        // "path.chapter" and passes that id as text, for example idchapter 42 gives "42".
        // Otherwise it uses "path.series" with a null chapter.
        myCommentAdapter = MyCommentAdapter({ komentar ->
            val intent = KomentarActivity.createIntent(
                requireContext(),
                if (komentar.idchapter != null) "path.chapter" else "path.series",
                komentar.link,
                komentar.reader_link,
                komentar.title,
                "${komentar.idseries}",
                komentar.idchapter?.toString()
            )
            startActivity(intent)
        }, { komentar ->
            val intent = DetailKomentarActivity.createIntent(
                requireContext(),
                komentar.id,
                komentar
            )
            // Launched through the result launcher so the edited reply reaches the callback above.
            startForResultReply.launch(intent)
        })

        rv_my_comment.layoutManager = LinearLayoutManager(context)
        rv_my_comment.adapter = myCommentAdapter

        // A refresh starts again from page 1, so the result replaces the list rather than adding
        // to it.
        swipe.setOnRefreshListener {
            onStartProgress()
            presenter.getMyCommentList(15, 1)
        }

        ll_reload.setOnClickListener {
            onStartProgress()
            presenter.getMyCommentList(15, 1)
        }

        onStartProgress()
        presenter.getMyCommentList(15, 1)
    }

    /**
     * Hides the empty text and the reload button so only the spinner shows while a request runs.
     */
    override fun onStartProgress() {
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE
        swipe.isRefreshing = true
    }

    override fun onStopProgress() {
        swipe.isRefreshing = false
        if (swipe.isRefreshing) swipe.isRefreshing = false
    }

    /**
     * A null data list only stops the spinner. A null next cursor leaves the load-more text in
     * whatever state it already had.
     */
    override fun onMyCommentListLoaded(myCommentResponse: MyCommentResponse) {
        onStopProgress()
        ll_reload.visibility = View.GONE
        val myCommentList = myCommentResponse.data

        if (myCommentList != null) {
            if (myCommentList.isEmpty()) {
                content_list.visibility = View.GONE
                tv_empty.visibility = View.VISIBLE
            } else {
                content_list.visibility = View.VISIBLE
                rv_my_comment.visibility = View.VISIBLE

                // setData replaces the current items, unlike addRangeData in the load-more path.
                myCommentAdapter.setData(myCommentList)
                if (myCommentResponse.next != null) {
                    if (myCommentResponse.next != "") {
                        // The cursor is captured for this listener, and every later successful
                        // response installs a new listener with its own cursor.
                        val nextMyComment: String = myCommentResponse.next!!
                        tv_loadmore.isClickable = true
                        tv_loadmore.text = "Muat lebih banyak lagi..."
                        tv_loadmore.visibility = View.VISIBLE
                        tv_loadmore.setOnClickListener {
                            // Disabling the click until the next callback prevents a second
                            // request for the same page.
                            tv_loadmore.isClickable = false
                            tv_loadmore.text = "Sedang memuat..."
                            presenter.loadMoreMyCommentList(15, nextMyComment)
                        }
                    } else {
                        // An empty cursor marks the last page, so the load-more text is hidden.
                        tv_loadmore.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onFailedLoadedMyCommentList(message: String) {
        // A cancelled request leaves the UI untouched.
        if (message != "requestCancelledError") {
            onStopProgress()
            // This exact server message is shown as an empty list instead of an error with a
            // reload button.
            if (message == "data komentar tidak ada.") {
                content_list.visibility = View.GONE
                tv_empty.visibility = View.VISIBLE
            } else {
                ll_reload.visibility = View.VISIBLE
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onLoadMoreMyCommentListLoaded(myCommentResponse: MyCommentResponse) {
        onStopProgress()
        ll_reload.visibility = View.GONE
        val myCommentList = myCommentResponse.data

        if (myCommentList != null) {
            rv_my_comment.visibility = View.VISIBLE
            // Appends the next page after the items already shown.
            myCommentAdapter.addRangeData(myCommentList)
            if (myCommentResponse.next != null) {
                if (myCommentResponse.next != "") {
                    val nextMyComment: String = myCommentResponse.next!!
                    tv_loadmore.isClickable = true
                    tv_loadmore.text = "Muat lebih banyak lagi..."
                    tv_loadmore.visibility = View.VISIBLE
                    tv_loadmore.setOnClickListener {
                        tv_loadmore.isClickable = false
                        tv_loadmore.text = "Sedang memuat..."
                        presenter.loadMoreMyCommentList(15, nextMyComment)
                    }
                } else {
                    tv_loadmore.visibility = View.GONE
                }
            }
        }
    }

    override fun onFailedLoadMoreMyCommentList(message: String) {
        if (message != "requestCancelledError") {
            onStopProgress()
            // Re-enabled so a tap retries, using the listener and cursor set by the last
            // successful page.
            tv_loadmore.isClickable = true
            tv_loadmore.text = "Gagal memuat. Tap untuk ulangi"
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Going offline hides load-more and offers the full reload button instead.
     */
    override fun onOffline() {
        Toast.makeText(context, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
        tv_loadmore.visibility = View.GONE
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host context must implement TabListener, and attaching to any other context
            // throws a ClassCastException naming it.
            tabListener = context as KomentarSayaView.TabListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement Callback")
        }
    }

    override fun onDestroy() {
        // Cancels pending network requests under this tag before the fragment is destroyed.
        AndroidNetworking.forceCancel("fan.get.komentar.member")
        super.onDestroy()
    }
}

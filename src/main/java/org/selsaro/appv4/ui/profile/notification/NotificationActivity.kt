/*
 * Shows the user's notifications as a paged list in a RecyclerView, and lets the user open one,
 * delete one or clear them all. onCreate picks the theme, wires the adapter and the refresh,
 * reload and clear controls, then asks NotificationPresenter for page 1 with 15 items. The
 * presenter answers through the NotificationView.MainView callbacks below. Each callback except
 * onFailedLoadMoreNotifikasi calls onStopProgress, which ends the swipe refresh, hides the
 * progress bar and dismisses the shared loading dialog that the delete and clear actions show.
 */
package org.selsaro.appv4.ui.profile.notification

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager

import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import com.skydoves.powermenu.kotlin.powerMenu

import kotlinx.android.synthetic.main.activity_notification.*

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.PemberitahuanAdapter
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class NotificationActivity : AppCompatActivity(), NotificationView.MainView {

    companion object {

        fun createIntent(context: Context) = Intent(context, NotificationActivity::class.java)

        /**
         * Builds the one-item popup used for each row, so the listener set in onCreate treats
         * position 0 as delete.
         */
        class MoreMenuFactory : PowerMenu.Factory() {
            override fun create(context: Context, lifecycle: LifecycleOwner): PowerMenu {
                return PowerMenu.Builder(context).run {
                    addItem(PowerMenuItem("Hapus notifikasi ini", false))
                    setAutoDismiss(true)
                    setLifecycleOwner(lifecycle)
                    setAnimation(MenuAnimation.DROP_DOWN)
                    setMenuRadius(10f)
                    setMenuShadow(10f)
                    setTextColor(Utility.getColorFromAttr(context, R.attr.greyMedDarkColor))
                    setTextSize(14)
                    setTextGravity(Gravity.START)
                    setTextTypeface(Typeface.createFromAsset(context.assets, "Nunito-SemiBold.ttf"))
                    setSelectedTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    setMenuColor(Utility.getColorFromAttr(context, R.attr.dayNightColor))
                    setInitializeRule(Lifecycle.Event.ON_CREATE, 0)
                    build()
                }
            }
        }
    }

    private lateinit var presenter: NotificationPresenter
    private lateinit var pemberitahuanAdapter: PemberitahuanAdapter

    private lateinit var loading: AlertDialog
    /**
     * The powerMenu delegate creates this once from MoreMenuFactory and reuses it for every row,
     * so each more-option click must set a new listener to capture that row's id.
     */
    private val optionsMenu by powerMenu(MoreMenuFactory::class)

    override fun onCreate(savedInstanceState: Bundle?) {
        val ctx: Context = this@NotificationActivity
        // The theme is set before super.onCreate and setContentView so that the inflated views and
        // the menu's R.attr colors resolve against it.
        if (PreferencesManager.init(ctx).isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // Below API 23 the status bar is recolored by hand, and only in the non-day-night
            // theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Utility.setStatusBarColor(
                    this@NotificationActivity,
                    ContextCompat.getColor(ctx, R.color.colorPrimary)
                )
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        presenter = NotificationPresenter(ctx, this)
        loading = Utility.setProgressDialog(ctx)


        // A click first marks the item read locally by replacing it with a copy where accessed =
        // 1. Only type "balasan" opens DetailKomentarActivity, with refferal parsed to Int (null
        // when it is not numeric) and the notification id. Other types are only marked read.
        pemberitahuanAdapter = PemberitahuanAdapter(
            onItemClick = {
                pemberitahuanAdapter.updateData(it.copy(accessed = 1))
                when(it.type){
                    "balasan" ->  startActivity(DetailKomentarActivity.createIntent(
                        this,
                        it.refferal?.toIntOrNull(),
                        null,
                        it.id
                    ))
                    else -> {

                    }
                }
            },

            onMoreOptionClick = { id, view ->
                optionsMenu.apply {
                    // The listener is replaced on each click so that position 0 deletes the id of
                    // the tapped row. The -280 x-offset places the menu to the left of the anchor
                    // view.
                    setOnMenuItemClickListener(
                        OnMenuItemClickListener<PowerMenuItem> { position, _ ->
                            if (position == 0) {
                                // This dialog is dismissed by onStopProgress when the presenter
                                // reports back.
                                loading.show()
                                presenter.deleteNotifikasi(id)
                            }
                            dismiss()
                        })
                }.showAsAnchorLeftBottom(view,-280,0)
            })

        rv_pemberitahuan.layoutManager = LinearLayoutManager(ctx)
        rv_pemberitahuan.adapter = pemberitahuanAdapter

        toolbar.setNavigationOnClickListener { finish() }
        // The confirm dialog opens only while the adapter holds at least one item.
        ll_clear.setOnClickListener {
            if (pemberitahuanAdapter.itemCount > 0) {
                showDialogClear()
            }
        }


        // Swipe and reload both restart from page 1, so the refreshed result replaces the list.
        swipe.setOnRefreshListener {
            onStartProgress()
            presenter.getNotifikasiList(15, 1)
        }
        ll_reload.setOnClickListener {
            onStartProgress()
            presenter.getNotifikasiList(15, 1)
        }


        onStartProgress()
        presenter.getNotifikasiList(limit = 15,page = 1)
    }

    private fun showDialogClear() {
        AlertDialog.Builder(this)
            .setTitle("Bersihkan Notifikasi")
            .setMessage("Apakah anda yakin ingin menghapus semua notifkasi?")
            .setPositiveButton("YA") { _, _ ->
                loading.show()
                presenter.clearNotifikasi()
            }
            .setCancelable(true)
            .setNegativeButton("BATAL", null)
            .create().show()
    }

    /**
     * During a swipe refresh the swipe indicator already shows, so progress_bar stays hidden.
     * Otherwise progress_bar is shown. The reload button is hidden in both cases.
     */
    override fun onStartProgress() {
        ll_reload.visibility = View.GONE
        if (!swipe.isRefreshing) progress_bar.visibility = View.VISIBLE
        else progress_bar.visibility = View.GONE
    }

    /**
     * This resets all three indicators whichever one was started, so every result callback can
     * call it blindly.
     */
    override fun onStopProgress() {
        if (swipe.isRefreshing) swipe.isRefreshing = false
        progress_bar.visibility = View.GONE
        loading.dismiss()
    }

    override fun onNotifikasiListLoaded(notificationResponse: NotificationResponse) {
        onStopProgress()
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE

        // A non-empty next means another page exists and is passed back as the page value. A tap
        // makes the label unclickable until the next response, which stops duplicate requests for
        // the same page.
        if (!notificationResponse.next.isNullOrEmpty()) {
            tv_loadmore.isClickable = true
            tv_loadmore.text = "Muat notifikasi lainnya..."
            tv_loadmore.visibility = View.VISIBLE
            tv_loadmore.setOnClickListener {
                tv_loadmore.isClickable = false
                tv_loadmore.text = "Sedang memuat..."
                presenter.loadMoreNotifikasi(limit = 15, page = notificationResponse.next)
            }
        } else tv_loadmore.visibility = View.GONE

        // setData replaces the whole list, so a refresh drops pages that load more added. Null or
        // empty data clears the list and shows tv_empty.
        if (!notificationResponse.data.isNullOrEmpty()) {
            tv_empty.visibility = View.GONE
            pemberitahuanAdapter.setData(notificationResponse.data)
        } else {
            pemberitahuanAdapter.setData(listOf())
            tv_empty.visibility = View.VISIBLE
        }

        // The stored notification count is reset to 0 after each successful first-page load.
        PreferencesManager.init(this).totalNotifikasi = 0
    }

    override fun onFailedLoadNotifikasiList(message: String) {
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * This handles next the same way as the first load, but appends items instead of replacing
     * them. Null data appends nothing.
     */
    override fun onLoadMoreNotifikasiLoaded(notificationResponse: NotificationResponse) {
        onStopProgress()
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE

        if (!notificationResponse.next.isNullOrEmpty()) {
            tv_loadmore.isClickable = true
            tv_loadmore.text = "Muat notifikasi lainnya..."
            tv_loadmore.visibility = View.VISIBLE
            tv_loadmore.setOnClickListener {
                tv_loadmore.isClickable = false
                tv_loadmore.text = "Sedang memuat..."
                presenter.loadMoreNotifikasi(limit = 15, page = notificationResponse.next)
            }
        } else tv_loadmore.visibility = View.GONE
        tv_empty.visibility = View.GONE
        pemberitahuanAdapter.addRangeData(notificationResponse.data ?: listOf())

    }

    /**
     * The listener bound to the failed page stays attached, so re-enabling the label lets a tap
     * retry that same next value.
     */
    override fun onFailedLoadMoreNotifikasi(message: String) {
        tv_loadmore.isClickable = true
        tv_loadmore.text = "Gagal memuat. Tap untuk ulangi"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The row is removed locally by id without refetching the list.
     */
    override fun onNotifikasiDeleted(notifId: Int) {
        onStopProgress()
        pemberitahuanAdapter.deleteData(notifId)
    }

    /**
     * All rows are dropped locally and the empty text is shown without a new request.
     */
    override fun onClearNotifikasi() {
        onStopProgress()
        pemberitahuanAdapter.clearData()
        tv_empty.visibility = View.VISIBLE
    }

    /**
     * The message is shown and the indicators are stopped. The list is left as it was.
     */
    override fun onFailed(message: String) {
        onStopProgress()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onOffline() {
        onStopProgress()
        Toast.makeText(this, "Anda Sedang Offline", Toast.LENGTH_SHORT).show()
    }


}

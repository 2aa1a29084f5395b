/*
 * Shows one "Komentar" tab holding MyCommentFragment in a ViewPager for the member id carried by
 * the launch intent. Callers should build that intent with createIntent so the extra key matches
 * the one read back. onCreate picks the theme from a stored preference before calling super, then
 * wires the toolbar and pager. The activity hands the member id out through TabListener.
 */
package org.selsaro.appv4.ui.profile.komentarsaya

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ViewPagerAdapter
import org.selsaro.appv4.ui.profile.komentarsaya.comment.MyCommentFragment
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class KomentarSayaActivity: AppCompatActivity(), KomentarSayaView.TabListener {

    /**
     * getIntExtra falls back to 0 when the extra is missing, so this is never null despite its
     * nullable type.
     */
    val memberId: Int? by lazy { intent.getIntExtra("selsaro.intent.extra.EXTRA_MEMBER_ID", 0) }

    companion object {
        fun createIntent(context: Context, memberId: Int): Intent {
            val intent = Intent(context, KomentarSayaActivity::class.java)
            intent.putExtra("selsaro.intent.extra.EXTRA_MEMBER_ID", memberId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        if (PreferencesManager.init(this).isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_komentar_saya)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        val tabAdapter = ViewPagerAdapter(supportFragmentManager)
        tabAdapter.addFrag(MyCommentFragment(), "Komentar")
        findViewById<ViewPager>(R.id.vp_komentar_saya).adapter = tabAdapter
        // With the single added tab, count is 1, so every page stays alive.
        findViewById<ViewPager>(R.id.vp_komentar_saya).offscreenPageLimit = tabAdapter.count
        findViewById<ViewPager>(R.id.vp_komentar_saya).setCurrentItem(0, false)
    }

    override fun getMemberId(): Int {
        // Yields 0 when no id was passed.
        return memberId ?: 0
    }

}

/*
 * Shows the profile tab and switches it between a signed-in member view and a guest view, driven
 * by member data from a fragment-scoped MemberViewModel. onAttach takes the host as a
 * HomeView.TabListener, and onViewCreated wires fixed menu entries in setupUI. It then observes
 * three live sources: the member record, a notification count preference, and a purchased flag
 * preference. Member and guest states each rebind the same three click targets, so the most recent
 * emission decides where those taps go. Signing in from the guest view goes through a result
 * launcher that recreates the host activity on success.
 */
package org.selsaro.appv4.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import org.selsaro.appv4.R
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.ui.detail.member.DetailMemberActivity
import org.selsaro.appv4.ui.home.HomeView
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.profile.about.AboutActivity
import org.selsaro.appv4.ui.profile.faq.FAQActivity
import org.selsaro.appv4.ui.profile.komentarsaya.KomentarSayaActivity
import org.selsaro.appv4.ui.profile.releasenotes.ReleaseNotesActivity
import org.selsaro.appv4.ui.profile.setting.SettingActivity
import org.selsaro.appv4.ui.profile.thirdparty.ThirdPartyActivity
import org.selsaro.appv4.ui.purchase.tutorial.PurchaseTutorialActivity
import org.selsaro.appv4.ui.search.SearchActivity
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import org.selsaro.appv4.utils.booleanLiveData
import org.selsaro.appv4.utils.intLiveData
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class ProfileFragment : Fragment() {

    /**
     * Mirrors the most recent member emission, and is null while the user is a guest.
     */
    private var mMemberData: MemberData? = null
    private lateinit var memberVM: MemberViewModel
    /**
     * Assigned in onAttach by casting the host, which runs before any view callback here, so click
     * handlers and the result callback can use it.
     */
    private lateinit var tabListener: HomeView.TabListener
    /**
     * Assigned in setupUI, which onViewCreated calls before registering the notification count
     * observer that writes to it.
     */
    private lateinit var notificationBadge: Badge
    /**
     * Registered as a property so registration happens during fragment construction, before the
     * fragment is started, as the Activity Result API requires. Only RESULT_OK acts: recreating
     * the host activity rebuilds every tab with the signed-in state. Any other result code leaves
     * the screen as it is.
     */
    private val startForResultPurchase =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    tabListener.getGetActivity().recreate()
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utility.setTextViewToArialFont(requireView().findViewById(R.id.tv_title), requireContext())

        // Scoped to this fragment, so the ViewModel lives as long as the fragment and not as long
        // as the host activity.
        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)

        // A null emission means no signed-in member, so the guest layout is shown and the
        // placeholders are reset.
        memberVM.getMemberData().observe(viewLifecycleOwner, object : Observer<MemberData> {
            override fun onChanged(data: MemberData?) {
                mMemberData = data
                if (data != null) {
                    setOnMember(data)
                } else {
                    setOnGuess()
                }
            }
        })
        setupUI()

        // Counts above zero appear on the badge as text. For example, 3 shows "3", while 0 or a
        // negative count passes null instead of "0".
        intLiveData(PreferencesManager.init(requireContext()).prefs, "pref_total_notifikasi", 0)
            .observe(viewLifecycleOwner, object : Observer<Int> {
                override fun onChanged(integer: Int) {
                    notificationBadge.setBadgeText(if (integer.toInt() > 0) "$integer" else null)
                }
            })

        // Only the premium label depends on this flag, and each emission sets its visibility
        // directly.
        booleanLiveData(PreferencesManager.init(requireContext()).prefs, "pref_purchased", false)
            .observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(aBoolean: Boolean) {
                if (aBoolean) {
                    setOnPurchased()
                } else {
                    setOnNotPurchased()
                }
            }
        })
    }

    /**
     * Binds the entries that behave the same for members and guests. State-dependent targets are
     * bound in setOnMember and setOnGuess.
     */
    private fun setupUI() {
        requireView().findViewById<ImageView>(R.id.iv_search)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context, SearchActivity::class.java))
                }
            })
        requireView().findViewById<ImageView>(R.id.iv_bell)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    tabListener.visitNotification()
            }
        })

        // The badge is attached to the bell icon at its top-end corner. In these QBadgeView calls,
        // the true arguments mark the offset and text size as dp values.
        notificationBadge = QBadgeView(requireContext()).bindTarget(requireView().findViewById(R.id.iv_bell))
            .setBadgeGravity(Gravity.TOP or Gravity.END).setGravityOffset(4f, true)
            .setBadgeTextSize(10f, true).setShowShadow(false)

        requireView().findViewById<LinearLayout>(R.id.ll_pengaturan)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context, SettingActivity::class.java))
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll_panduan_penggunaan)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The help entry and the terms entry open the same activity. They differ only
                    // by title and by the trailing index, 0 here and 1 for terms.
                    startActivity(FAQActivity.createIntent(requireContext(), "Bantuan", 0))
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll_develop)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context, ReleaseNotesActivity::class.java))
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll_license)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context, ThirdPartyActivity::class.java))
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll_terms)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(FAQActivity.createIntent(requireContext(), "Terms of Service", 1))
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll_tentang_kami)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context, AboutActivity::class.java))
            }
        })
    }

    /**
     * Runs on every non-null emission. setOnClickListener replaces the previous listener, so the
     * rl_login, ll_komentar_saya and ll_purchase targets set in setOnGuess are overwritten here.
     */
    private fun setOnMember(memberData: MemberData) {
        requireView().findViewById<TextView>(R.id.tv_login).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_member).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_profile_name).text = memberData.name
        // Members without an email show their social_id instead.
        requireView().findViewById<TextView>(R.id.tv_profile_email).text = memberData.email ?: memberData.social_id
        // If an image URL exists, the letter avatar is hidden and the image is loaded. If not, the
        // first character of the name is shown on a background parsed from img_color. For example,
        // the name "Rina" with color "#FF0000" shows "R" on red.
        if (memberData.img != null) {
            requireView().findViewById<TextView>(R.id.tv_letter).visibility = View.GONE
            ImageUtil.fromUrl(requireContext().applicationContext, memberData.img ?: "", requireView().findViewById(R.id.iv_profile))
        } else {
            // A null name leaves the previous letter text in place. Only the background and
            // visibility are updated below.
            memberData.name?.let {
                requireView().findViewById<TextView>(R.id.tv_letter).text = it.substring(0, 1)
            }
            requireView().findViewById<TextView>(R.id.tv_letter).setBackgroundColor(Color.parseColor(memberData.img_color))
            requireView().findViewById<TextView>(R.id.tv_letter).visibility = View.VISIBLE
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_login)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(requireContext(), DetailMemberActivity::class.java)
                    startActivity(intent)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll_komentar_saya)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // A missing member id is sent as 0.
                    val id: Int = memberData.id ?: 0
                    val intent = KomentarSayaActivity.createIntent(requireContext(), id)
                    startActivity(intent)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll_purchase)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(requireContext(), PurchaseTutorialActivity::class.java)
                    startActivity(intent)
            }
        })
    }

    /**
     * Clears every member field and restores the default avatar, so nothing from a previous member
     * stays visible after the data becomes null.
     */
    private fun setOnGuess() {
        requireView().findViewById<LinearLayout>(R.id.ll_member).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_login).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_profile_name).text = ""
        requireView().findViewById<TextView>(R.id.tv_profile_email).text = ""
        requireView().findViewById<TextView>(R.id.tv_letter).text = ""
        // Resets the letter background set from img_color in setOnMember, even though the letter
        // view is hidden right after.
        requireView().findViewById<TextView>(R.id.tv_letter).setBackgroundResource(R.color.gray_light)
        requireView().findViewById<TextView>(R.id.tv_letter).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_profile).setImageResource(R.drawable.ui_profile)

        // Only this login entry uses the result launcher, so only a login started here triggers
        // the activity recreate on success.
        requireView().findViewById<RelativeLayout>(R.id.rl_login)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(requireContext(), LoginActivity::class.java)
                    startForResultPurchase.launch(intent)
            }
        })

        // For guests, both the comments entry and the purchase entry open login with a plain
        // startActivity, so no recreate follows from them.
        requireView().findViewById<LinearLayout>(R.id.ll_komentar_saya)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll_purchase)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                }
        })
    }

    private fun setOnPurchased() {
        // Read from the pref_purchased observer on each change. The label is visible only while
        // the flag is true.
        requireView().findViewById<AppCompatTextView>(R.id.tv_premium).visibility = View.VISIBLE
    }

    private fun setOnNotPurchased() {
        requireView().findViewById<AppCompatTextView>(R.id.tv_premium).visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement HomeView.TabListener.
        tabListener = context as HomeView.TabListener
    }
}

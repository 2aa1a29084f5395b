/*
 * Runs the member profile screen: it shows the stored member's name, email or social id and either
 * a photo or an initial-letter badge, and it lets the user edit name and gender, replace the photo
 * and log out. Member rows arrive through the MemberViewModel LiveData into memberData, which the
 * edit listeners compare against to show or hide the save button. Requests go through the
 * presenter, which answers through the MainView callbacks, and each of those dismisses the shared
 * loading dialog. Logout runs from the confirm dialog, through an encrypted server request when
 * ids are known, then local reset, provider sign-out and a restart at LoginActivity.
 */
package org.selsaro.appv4.ui.detail.member

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.lifecycle.ViewModelProvider

import com.androidnetworking.AndroidNetworking
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_detail_member.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.database.favorit.FavoritViewModel
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.utils.EncryptedPreferencesManager
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.SecurityUtil
import org.selsaro.appv4.utils.Utility

class DetailMemberActivity : AppCompatActivity(), DetailMemberView.MainView {

    /**
     * Latest member emitted by the LiveData; stays null until the first emission or when no member
     * is stored, and the edit listeners do nothing while it is null.
     */
    private var memberData: MemberData? = null
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var memberVM: MemberViewModel
    private lateinit var favoritVM: FavoritViewModel
    /**
     * One progress dialog shared by every request: onStartProgress shows it and each presenter
     * callback dismisses it.
     */
    private lateinit var loading: AlertDialog
    private lateinit var presenter: DetailMemberView.MainPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is picked before super.onCreate so the inflated views use it; only the
        // non-night theme below API 23 gets its status bar colored by hand.
        val pm = PreferencesManager.init(this)     //Daynight
        if (pm.isDayNightMode) setTheme(R.style.AppThemeDayNight)
        else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
        }
        //endDaynight
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_member)
        loading = Utility.setProgressDialog(this)

        presenter = DetailMemberPresenter(this, this)
        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)
        favoritVM = ViewModelProvider(this).get(FavoritViewModel::class.java)

        // Refills the views on every emission; setting tifed_name here fires the text watcher,
        // which hides the fab again because the text now equals the stored name.
        memberVM.getMemberData().observe(this) { member ->
            memberData = member
            if (member != null) {
                tv_profile_name.text = member.name
                // Members without an email show their social_id instead.
                tv_profile_email.text = member.email ?: member.social_id

                if (member.img != null) {
                    tv_letter.visibility = View.GONE
                    ImageUtil.fromUrl(applicationContext, member.img!!, iv_profile)
                } else {
                    if (member.name != null)
                        // The badge shows the first character of the name, e.g. "Budi" gives "B".
                        tv_letter.text = member.name!!.substring(0, 1)
                    // The badge background comes from the stored img_color string.
                    tv_letter.setBackgroundColor(Color.parseColor(member.img_color))
                    tv_letter.visibility = View.VISIBLE
                }

                tifed_name.setText(member.name)
                // Gender is stored as "L" for male or "P" for female in either case; any other
                // value leaves the radio group as it was.
                when (member.gender) {
                    "L" ,"l"-> radio_grup.check(R.id.radio_male)
                    "P" ,"p"-> radio_grup.check(R.id.radio_female)
                }

            }
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        tv_premium.visibility = if (pm.purchased) View.VISIBLE else View.GONE

        // The fab appears only while the raw text differs from the stored name; the comparison is
        // untrimmed, so "Budi " against "Budi" shows the fab even though the submitted name is
        // trimmed back to "Budi".
        tifed_name.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {
                if (memberData != null){
                    if (tifed_name.text.toString() != memberData!!.name)
                        fab.show()
                    else
                        fab.hide()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(p0: Editable?) {}
        })
        // Each button compares only its own gender code with the stored one, case-insensitively,
        // and shows or hides the fab from that single comparison.
        radio_grup.setOnCheckedChangeListener { _, checkedId ->
            when(checkedId){
                R.id.radio_female -> {
                    if (memberData != null) {
                        if (!memberData!!.gender.equals("P", ignoreCase = true)) fab.show()
                        else fab.hide()
                    }
                }
                R.id.radio_male -> {
                    if (memberData != null) {
                        if (!memberData!!.gender.equals("L", ignoreCase = true)) fab.show()
                        else fab.hide()
                    }
                }
            }
        }
        // Sends only name and gender: the MemberData is turned into JSON with Gson, which leaves
        // out null fields by default, so an empty radio selection sends no gender.
        fab.setOnClickListener {
            val name = tifed_name.text.toString().trim()
            val gender = when (radio_grup.checkedRadioButtonId) {
                R.id.radio_male -> "L"
                R.id.radio_female -> "P"
                else -> null
            }
            val member = MemberData(name = name, gender = gender)
            val data = JSONObject(Gson().toJson(member))
            presenter.doUpdate(data)
        }
        fab_image_chooser.setOnClickListener {
            // Opens the cropper locked to a square 1:1 crop with rotation and flipping allowed.
            val intent = CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setAllowFlipping(true)
                .setAllowRotation(true)
                .setAspectRatio(1, 1)
                .setActivityTitle("Foto")
                .getIntent(this)
            startForResultImageChooser.launch(intent)
        }
    }

    /**
     * Encrypts the id pair on the IO dispatcher and hands the ciphertext to the presenter on the
     * main thread; if encryption throws, the dialog is dismissed so it does not stay on screen.
     */
    private fun logoutMember(id: Int, socialId: String) {
        onStartProgress()
        val data = JSONObject()
        data.put("member_id", id)
        data.put("social_id", socialId)
        GlobalScope.launch {
            try {
                val dataEnc = withContext(Dispatchers.IO) {
                    SecurityUtil().encrypt(data.toString())
                }
                withContext(Dispatchers.Main) {
                    presenter.logout(dataEnc)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    onStopProgress()
                }
            }
        }
    }

    private fun showDialogLogout() {
        AlertDialog.Builder(this)
            .setTitle("Logout Akun")
            .setMessage("Apakah anda ingin logout?")
            .setPositiveButton("LOGOUT") { _, _ ->
                val id = memberData?.id
                val socialId = memberData?.social_id
                // Without both ids the server call is skipped and only the local logout runs.
                if (id != null && socialId != null)
                    logoutMember(id, socialId)
                else
                    logoutAccountResolver()
            }
            .setCancelable(true)
            .setNegativeButton("BATAL", null)
            .create().show()
    }

    /**
     * Reads the Google and Facebook sessions first, then clears the locally stored flags, tokens
     * and counters; commit writes synchronously, so the removals are done before sign-out starts.
     */
    private fun logoutAccountResolver() {
        //BACKUP DATA
        val accountGoogle = GoogleSignIn.getLastSignedInAccount(this)
        val accountFacebook = AccessToken.getCurrentAccessToken()
        //RESET DATA
        val pm = PreferencesManager.init(this)
        pm.is17Age = false
        pm.purchased = false
        pm.localReactionList = emptyList()
        pm.openEcchi = false
        pm.totalNotifikasi = 0
        pm.altToken = ""
        pm.tooltip = pm.tooltip?.copy(favorite_tip = false)
        val editor = pm.prefs.edit()
        editor.remove("pref_timeout")
        editor.commit()
        //reset data encrypted
        val epm = EncryptedPreferencesManager.init(this)
        val editor1 = epm.prefs.edit()
        editor1.remove("pref_purchased")
        editor1.commit()

        // Google takes precedence over Facebook, and the Google branch waits for the sign-out task
        // to complete before finishing.
        when {
            accountGoogle != null -> googleSignInClient.signOut().addOnCompleteListener {
                doAfterLogOut()
            }
            accountFacebook != null -> {
                LoginManager.getInstance().logOut()
                doAfterLogOut()
            }
            else -> doAfterLogOut()
        }
    }

    /**
     * Empties the member and favorite stores, closes every activity of this task and starts
     * LoginActivity in a fresh task.
     */
    private fun doAfterLogOut() {
        memberVM.clear()
        favoritVM.clear()
        finishAffinity()
        val intent = Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }

    override fun onStartProgress() {
        loading.show()
    }

    override fun onStopProgress() {
        loading.dismiss()
    }

    /**
     * Stores the server's returned member, which feeds back through the LiveData observer and
     * refreshes the views.
     */
    override fun onSuccessUpdate(memberData: MemberData) {
        onStopProgress()
        memberVM.insert(memberData)
        Toast.makeText(this, "Berhasil disimpan", Toast.LENGTH_SHORT).show()
    }

    /**
     * A successful server logout continues into the same local reset and provider sign-out used
     * when no ids are known.
     */
    override fun onLoggedOut() {
        logoutAccountResolver()
        onStopProgress()
    }

    override fun onFailed(message: String) {
        onStopProgress()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onOffline() {
        onStopProgress()
        Toast.makeText(this, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the Activity Result API requires.
     */
    private val startForResultImageChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
        ) { result ->
        val resultImageChooser = CropImage.getActivityResult(result.data)
        // On success the cropped image's uri is turned into a File and uploaded; on failure, only
        // a result that carries an error shows a toast, and a plain cancel with no data shows
        // nothing.
        if (result.resultCode == Activity.RESULT_OK) {
            val resultUrl = resultImageChooser.uri
            onStartProgress()
            presenter.changeProfileImage(resultUrl.toFile())
        } else if (resultImageChooser != null) {
            val p = resultImageChooser.error?.message ?: "Error"
            Toast.makeText(this, p, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.member, menu)
        return true
    }

    /**
     * Logout asks for confirmation first; every item, handled or not, is reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.logout -> {
                showDialogLogout()
            }
        }
        return true
    }

    /**
     * Cancels any in-flight requests made under these three tags before the activity is torn down.
     */
    override fun onDestroy() {
        AndroidNetworking.forceCancel("fan.post.member.update")
        AndroidNetworking.forceCancel("fan.post.member.change.image")
        AndroidNetworking.forceCancel("fan.post.member.logout")
        super.onDestroy()
    }
}

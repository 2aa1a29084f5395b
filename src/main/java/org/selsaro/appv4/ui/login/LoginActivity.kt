/*
 * Signs a user in through Google or Facebook, builds a MemberData record from the provider's
 * profile, attaches the Firebase messaging token, encrypts the record and passes it to the
 * presenter for the server login. Control enters through a button or a remembered session, goes to
 * onLoggedInGoogle or onLoggedInFacebook, then getMemberData, then presenter.doLogin. The
 * presenter answers through the MainView callbacks onSuccessLogin, onFailed or onOffline. On
 * success the member row is stored, preference flags are set, and the activity routes to
 * MainActivity or MaintenanceActivity before finishing. The progress methods swap the button row
 * and the progress bar on the UI thread, so background callbacks can call them.
 */
package org.selsaro.appv4.ui.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.androidnetworking.AndroidNetworking
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.button.MaterialButton
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.database.favorit.FavoritViewModel
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.maintenance.MaintenanceActivity
import org.selsaro.appv4.ui.profile.privacy.PrivacyActivity
import org.selsaro.appv4.utils.EncryptedPreferencesManager
import org.selsaro.appv4.utils.NetworkUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.SecurityUtil
import org.selsaro.appv4.utils.Utility

/**
 * Implements LoginView.MainView so LoginPresenter can report login outcomes back. onCreate builds
 * the presenter with this activity as both the context and the view.
 */
class LoginActivity : AppCompatActivity(), LoginView.MainView {

    companion object {

        /**
         * Key written by createIntent and read by freshLogin; when the extra is absent, freshLogin
         * reads as false.
         */
        private const val EXTRA_FRESH_LOGIN = "selsaro.intent.extra.EXTRA_FRESH_LOGIN"

        /**
         * Passing isFreshLogin = true makes checkAvailableAccount sign out any cached Google and
         * Facebook sessions instead of logging in with them automatically.
         */
        fun createIntent(context: Context, isFreshLogin: Boolean = false) =
            Intent(context, LoginActivity::class.java).apply {
                putExtra(EXTRA_FRESH_LOGIN, isFreshLogin)
            }
    }

    /**
     * Lazy, so the intent is read on first use in checkAvailableAccount, after the activity has
     * its intent.
     */
    private val freshLogin by lazy {
        intent.getBooleanExtra(EXTRA_FRESH_LOGIN, false)
    }

    /**
     * Public lateinit, assigned in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: LoginView.MainPresenter
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var callbackManager: CallbackManager
    @Suppress("PrivatePropertyName")
    private lateinit var memberVM: MemberViewModel
    /**
     * Cleared in onSuccessLogin before the new member row is inserted.
     */
    private lateinit var favoritVM: FavoritViewModel

    // Google SignIn and receive the result via registered callback with register life cycle compatible Activity result
    private val startForResultGoogleSignIn =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            val data = activityResult.data
            // getResult throws ApiException when sign-in fails or is cancelled, and the toast
            // shows that exception's status code.
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    onLoggedInGoogle(account)
                } else {
                    Toast.makeText(this, "Your Google Sign is NUll", Toast.LENGTH_SHORT).show()
                }
            } catch (e: ApiException) {
                e.printStackTrace()
                Toast.makeText(this, "error: ${e.statusCode}", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the inflated views pick it
        // up. On versions before M, the light theme colours the status bar by hand.
        if (PreferencesManager.init(this).isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Created before setupUI, because setupUI can reach checkAvailableAccount and then
        // presenter.doLogin right away.
        presenter = LoginPresenter(this, this)
        setupUI()
    }

    private fun setupUI() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        // As task root there is no screen to go back to, so the back icon is hidden. The click
        // listener above still finishes the activity if the toolbar is tapped.
        if (isTaskRoot) {
            findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
        } else {
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_black)
        }
        // Privacy Text
        val span = Spannable.Factory.getInstance()
            .newSpannable("kebijakan privasi")
        // The clickable span covers the whole phrase and opens PrivacyActivity.
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(
                        PrivacyActivity.createIntent(this@LoginActivity, "", "", false, 0)
                    )
                }
            }, 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // compose your text here
        val sp = SpannableStringBuilder()
            .append("Dengan login ke aplikasi Anda menyetujui ")
            .append(span, StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            .append(" ini.")
        findViewById<AppCompatTextView>(R.id.tv_privacy).apply {
            text = sp
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(ContextCompat.getColor(this@LoginActivity, R.color.like_blue))
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // This manager only delivers Facebook results if onActivityResult forwards them to it.
        callbackManager = CallbackManager.Factory.create()
        // Set the initial permissions to request from the user while logging in
        findViewById<LoginButton>(R.id.fb_login_button).permissions =
            listOf("email", "public_profile")

        // Register a callback for responses received
        findViewById<LoginButton>(R.id.fb_login_button).apply {
            registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult?) {
                    // Passes the token to onLoggedInFacebook, which fetches the profile through
                    // the Graph API.
                    onLoggedInFacebook(result!!.accessToken)
                }

                override fun onError(error: FacebookException?) {
                    Toast.makeText(this@LoginActivity, "error: ${error!!.message}", Toast.LENGTH_SHORT)
                        .show()
                }

                // Cancelling leaves the screen as it was, with no message.
                override fun onCancel() {

                }
            })
        }

        findViewById<MaterialButton>(R.id.mbtn_login_google).setOnClickListener {
            val signInIntent = googleSignInClient.signInIntent
            startForResultGoogleSignIn.launch(signInIntent)
        }

        // The visible button forwards the tap to the hidden LoginButton, so its permissions and
        // registered callback apply.
        findViewById<MaterialButton>(R.id.mbtn_login_facebook).setOnClickListener {
            // call facebook login
            findViewById<LoginButton>(R.id.fb_login_button).callOnClick()
        }

        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)
        favoritVM = ViewModelProvider(this).get(FavoritViewModel::class.java)

        // Finishes the activity as soon as a non-null member row is observed, for example after
        // memberVM.insert in onSuccessLogin.
        memberVM.memberData.observe(this, {
            it?.let {
                finish()
            }
        })

        // Warn user to turn off the VPN if it detected for inside Country user
        val config = Resources.getSystem().configuration
        // Reads the device's system locale, not the app's, and compares its country code in both
        // upper and lower case.
        val locale = ConfigurationCompat.getLocales(config).get(0)
        // For example, locale id_ID gives "ID" and goes to the VPN check, while en_US goes
        // straight to checkAvailableAccount.
        if (listOf("ID", "MY", "id", "my").contains(locale.country)) {
            if (NetworkUtil.getInstance().isVpnConnected(this)) {
                showDialogTurnOffVpn()
            } else {
                checkAvailableAccount()
            }
        } else {
            checkAvailableAccount()
        }
    }

    /**
     * The account check waits until the dialog is dismissed. Both the button and a cancel by back
     * or an outside tap reach the dismiss listener.
     */
    private fun showDialogTurnOffVpn() {
        AlertDialog.Builder(this)
            .setTitle("Peringatan")
            .setMessage("Harap matikan VPN saat login agar tidak terjadi kesalahan.\nKalo udah login baru boleh.")
            .setCancelable(true)
            .setPositiveButton("Mengerti") { dialog, _ ->
                dialog.dismiss()
            }
            .setOnDismissListener {
                checkAvailableAccount()
            }.create().show()

    }


    /**
     * Without a fresh login, a remembered Google account takes precedence over a Facebook token.
     * If there is neither, nothing happens and the user picks a button. With a fresh login, both
     * sessions are signed out and no login starts.
     */
    private fun checkAvailableAccount() {
        val googleLastLogin = GoogleSignIn.getLastSignedInAccount(this)
        val accessToken = AccessToken.getCurrentAccessToken()

        if (!freshLogin) {
            if (googleLastLogin != null) {
                onLoggedInGoogle(googleLastLogin)
            } else {
                if (accessToken != null) {
                    onLoggedInFacebook(accessToken)
                }
            }
        } else {
            if (googleLastLogin != null) {
                googleSignInClient.signOut()
            }
            if (accessToken != null) {
                LoginManager.getInstance().logOut()
            }
        }
    }

    /**
     * Serializes the record with Gson, encrypts the JSON text on the IO dispatcher, then calls
     * doLogin on the main thread. If encryption throws, the progress view is reset without showing
     * a message.
     */
    fun getMemberData(memberData: MemberData) {
        onStartProgress()
        val data = JSONObject(Gson().toJson(memberData))
        // Encrypt the member data
        GlobalScope.launch {
            try {
                val dataEnc = withContext(Dispatchers.IO) {
                    SecurityUtil().encrypt(data.toString())
                }
                withContext(Dispatchers.Main) {
                    presenter.doLogin(dataEnc)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    onStopProgress()
                }
            }
        }
    }

    /**
     * A missing display name falls back to "tanpa nama"; the email and photo stay null when Google
     * gives none.
     */
    private fun onLoggedInGoogle(gsia: GoogleSignInAccount) {
        val memberData = MemberData(
            null,
            gsia.id,
            name = gsia.displayName ?: "tanpa nama",
            email = gsia.email,
            photo = gsia.photoUrl?.toString()
        )

        onStartProgress()
        // A failed token fetch does not block login; the record is sent without fcm_token. A
        // successful token is also saved in preferences.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                getMemberData(memberData)
            } else {
                val fcmToken = task.result
                memberData.fcm_token = fcmToken
                fcmToken?.let { PreferencesManager.init(baseContext).fcmToken = it }
                getMemberData(memberData)
            }
        }
    }

    private fun onLoggedInFacebook(accessToken: AccessToken) {
        // Only the id is required: if it is missing, onFailed is reported and the callback
        // returns. The name falls back to a default, and the email and picture become null when
        // absent.
        val request = GraphRequest.newMeRequest(accessToken) { obj, _ ->
            val id: String
            try {
                id = obj.getString("id")
            } catch (e: Exception) {
                e.printStackTrace()
                onFailed("error: ${e.message}")
                return@newMeRequest
            }
            val name: String = try {
                obj.getString("name")
            } catch (e: Exception) {
                "tanpa nama"
            }
            var email: String?
            try {
                email = obj.getString("email")
            } catch (e: Exception) {
                email = null
            }
            var photoUrl: String?
            try {
                photoUrl = obj.getJSONObject("picture").getJSONObject("data").getString("url")
            } catch (e: Exception) {
                photoUrl = null
            }
            try {
                val memberData = MemberData(
                    null,
                    id,
                    name = name,
                    email = email,
                    photo = photoUrl
                )
                onStartProgress()
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        getMemberData(memberData)
                    } else {
                        val fcmToken = task.result
                        memberData.fcm_token = fcmToken
                        fcmToken?.let {
                            PreferencesManager.init(this).fcmToken = it
                        }
                        getMemberData(memberData)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val parameters = Bundle()
        // Requests these fields explicitly; picture.width(200) yields the nested picture.data.url
        // that is read above.
        parameters.putString("fields", "id,name,email,picture.width(200)")
        request.parameters = parameters
        request.executeAsync()
    }


    /**
     * Forwards results to the Facebook CallbackManager so the LoginButton's FacebookCallback
     * fires. Google results come through the registered Activity Result launcher instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The fade-out runs only when the row is still visible. This keeps repeated calls, such as
     * onLoggedInGoogle followed by getMemberData, from replaying the animation.
     */
    override fun onStartProgress() {
        runOnUiThread {
            if (findViewById<LinearLayout>(R.id.ll_login_button)?.isVisible == true) {
                findViewById<LinearLayout>(R.id.ll_login_button)?.isVisible = false
                findViewById<LinearLayout>(R.id.ll_login_button)?.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.menu_fade_out)
                )
            }
            findViewById<ProgressBar>(R.id.progress_bar)?.isVisible = true
        }
    }

    override fun onStopProgress() {
        runOnUiThread {
            // Skips the update once the activity is destroyed, since async completions can arrive
            // after finish.
            if (isDestroyed) return@runOnUiThread
            findViewById<ProgressBar>(R.id.progress_bar)?.isVisible = false
            findViewById<LinearLayout>(R.id.ll_login_button)?.isVisible = true
            findViewById<LinearLayout>(R.id.ll_login_button)?.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.menu_fade_in)
            )
        }
    }

    /**
     * A response without data is treated as a failure and shows the maintenance message.
     */
    override fun onSuccessLogin(response: LoginResponse) {
        val data = response.data
        if (data == null) {
            onFailed(getString(R.string.maintenance_message))
        } else {
            // Clear Old Data
            favoritVM.clear()
            memberVM.insert(data)
            val pref = PreferencesManager.init(this)
            // When active_as is 1, purchased is set in both the encrypted and the plain
            // preferences, and RESULT_OK is returned to the caller.
            if (response.active_as == 1) {
                EncryptedPreferencesManager.init(this).purchased = true
                pref.purchased = true
                setResult(Activity.RESULT_OK, Intent())
            }
            // openEcchi becomes true only when login_state is 0 and no VPN is active, and null
            // otherwise. An emulator then clears it, and login_state 1234 sets it true regardless.
            // For example, login_state 0 on an emulator without VPN gives null, so
            // MaintenanceActivity opens.
            pref.openEcchi =
                if (response.login_state == 0 && !NetworkUtil.getInstance().isVpnConnected(this)) {
                    true
                } else {
                    null
                }
            if (Utility.isEmulator) pref.openEcchi = null // close emulator

            // Special login state forces it open
            if (response.login_state == 1234) pref.openEcchi = true

            // Save Login Token according social_id
            val socialId = data.social_id
            // Stores the trimmed social id behind an "ALT:" prefix, so " 123 " becomes "ALT:123".
            // An empty or null id leaves altToken unchanged.
            if (!socialId.isNullOrEmpty()) {
                pref.altToken = "ALT:${data.social_id?.trim()}"
            }
            // MainActivity starts only when this is the task root; otherwise finish returns to the
            // screen that opened login. Either way the activity finishes.
            if (pref.openEcchi == true) {
                if (isTaskRoot) {
                    startActivity(Intent(this, MainActivity::class.java))
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            } else {
                startActivity(Intent(this, MaintenanceActivity::class.java))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            finish()
        }
    }

    /**
     * Restores the buttons before showing the message, so the user can try again.
     */
    override fun onFailed(message: String?) {
        onStopProgress()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onOffline() {
        onStopProgress()
        Toast.makeText(this, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Cancels any pending AndroidNetworking request carrying this tag before teardown, so its
        // callback does not reach a destroyed activity.
        AndroidNetworking.forceCancel("fan.post.login")
        super.onDestroy()
    }

}

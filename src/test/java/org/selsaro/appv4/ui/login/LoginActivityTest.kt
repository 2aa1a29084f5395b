/*
 * Drives the login screen through Google and Facebook and through direct calls to getMemberData,
 * then checks where the app goes next. The account each provider returns comes from a system
 * property. signIn() clicks the provider button, builds the sign-in activity from the intent it
 * was started with, and passes that activity's result code and intent back to the login screen.
 * loggedInTo() then waits for the next screen and for the member row in the database. The @After
 * step clears the Google property and logs out of Facebook, so the next test starts without a
 * signed-in account.
 */
package org.selsaro.appv4.ui.login

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.SignInHubActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.maintenance.MaintenanceActivity
import org.selsaro.appv4.utils.EncryptedPreferencesManager
import org.selsaro.appv4.utils.PreferencesManager

class LoginActivityTest : AppTest() {

    /**
     * A getter, so each use calls PreferencesManager.init(app) again.
     */
    private val pref get() = PreferencesManager.init(app)
    /**
     * Reads the stored member row through io; it is null until a login has been saved.
     */
    private fun member() = io { AppDatabase.getInstance(app).memberDao().getDirectData() }

    @After
    fun signOut() {
        System.clearProperty("selsaro.signin.google")
        LoginManager.getInstance().logOut()
    }

    /** Clicks the button and hands the sign-in screen's result back, as the system would. */
    private fun signIn(login: Activity, button: Int, screen: Class<out Activity>) {
        login.findViewById<View>(button).performClick()
        // The login screen starts the provider screen for a result; that request carries the
        // intent used to build it.
        val request = shadowOf(login).nextStartedActivityForResult
        val signIn = Robolectric.buildActivity(screen, request.intent).create().get()
        // Hands the sign-in screen's result code and data to the login activity as its activity
        // result.
        shadowOf(login).receiveResult(request.intent, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent)
    }

    /**
     * Waits for the target screen and then for the member row, because the row is saved
     * asynchronously.
     */
    private fun loggedInTo(screen: Class<out Activity>): MemberData {
        awaitStarted(screen)
        idleUntil { member() != null }
        return member()!!
    }

    @Test
    fun googleLoginStoresTheMemberAndOpensMain() {
        System.setProperty("selsaro.signin.google", "g-1002|Budi|budi@mail.example|")
        // A favourite saved before login is gone afterwards (checked below), so a login clears the
        // local favourites.
        runBlocking { AppDatabase.getInstance(app).favoritDao().insert(FavoritData(idseries = 101)) }
        val login = launch(LoginActivity::class.java, LoginActivity.createIntent(app, true))
        signIn(login, R.id.mbtn_login_google, SignInHubActivity::class.java)
        val member = loggedInTo(MainActivity::class.java)
        // The server assigns member id 2 to the account g-1002.
        assertEquals(2 to "Budi", member.id to member.name)
        assertEquals(true, pref.openEcchi)
        // Neither the plain nor the encrypted preferences mark the member as purchased.
        assertFalse(pref.purchased || EncryptedPreferencesManager.init(app).purchased)
        assertTrue(login.isFinishing)
        assertNull(io { AppDatabase.getInstance(app).favoritDao().getByIdSeries(101) })
        // a fresh login (after logout) signs the remembered account out instead of using it
        io { runBlocking { AppDatabase.getInstance(app).memberDao().clear() } }
        assertNotNull(GoogleSignIn.getLastSignedInAccount(app))
        launch(LoginActivity::class.java, LoginActivity.createIntent(app, true))
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
    }

    @Test
    fun facebookLoginAndAutoLoginWithItsToken() {
        System.setProperty("selsaro.signin.facebook", "fb-1004|Tim Penerjemah||")
        val login = launch(LoginActivity::class.java, LoginActivity.createIntent(app))
        signIn(login, R.id.mbtn_login_facebook, FacebookActivity::class.java)
        assertEquals("Tim Penerjemah", loggedInTo(MainActivity::class.java).name)
        assertFalse(pref.purchased)
        // With the member row cleared but the Facebook token still current, a relaunch logs in
        // again without a click and stores member 4.
        io { runBlocking { AppDatabase.getInstance(app).memberDao().clear() } }
        launch(LoginActivity::class.java, LoginActivity.createIntent(app))
        assertEquals(4, loggedInTo(MainActivity::class.java).id)
        assertNotNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun vpnOrEmulatorClosesTheContent() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marks the active network as a VPN before the member data arrives; the login then leads
        // to the maintenance screen and openEcchi stays unset.
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        launch(LoginActivity::class.java).getMemberData(MemberData(null, "g-1002", "Budi"))
        loggedInTo(MaintenanceActivity::class.java)
        assertNull(pref.openEcchi)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        // The VPN is removed and an emulator build fingerprint is set, which leads to the same
        // result.
        ShadowBuild.setFingerprint("generic/sdk/emulator")
        io { runBlocking { AppDatabase.getInstance(app).memberDao().clear() } }
        launch(LoginActivity::class.java).getMemberData(MemberData(null, "g-1003", "Sari"))
        assertEquals("Sari", loggedInTo(MaintenanceActivity::class.java).name)
        assertNull(pref.openEcchi)
    }

    @Test
    fun refusedOrOfflineLoginShowsTheMessageAndStays() {
        val login = launch(LoginActivity::class.java)
        // A member without an account id is refused with "Akun tidak valid".
        login.getMemberData(MemberData(null, null, "Tanpa Akun"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Akun tidak valid" }
        // With no active network the same call shows the offline toast. The buttons stay visible,
        // the screen does not finish, and no member is stored.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        login.getMemberData(MemberData(null, "g-1002", "Budi"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Koneksi Internet Offline" }
        assertTrue(login.findViewById<View>(R.id.ll_login_button).isShown)
        assertFalse(login.isFinishing)
        assertNull(member())
    }
}

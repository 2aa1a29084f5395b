package org.selsaro.appv4.ui.login

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.utils.PreferencesManager
import com.google.android.gms.auth.api.signin.SignInHubActivity

class LoginActivityTest : AppTest() {

    @After
    fun clearAccounts() {
        System.clearProperty("selsaro.signin.google")
        System.clearProperty("selsaro.signin.facebook")
    }

    @Test
    fun googleLoginStoresTheMemberAndOpensMain() {
        System.setProperty("selsaro.signin.google", "g-1002|Budi|budi@mail.example|")
        val login = launch(LoginActivity::class.java, LoginActivity.createIntent(app, true))
        login.findViewById<View>(R.id.mbtn_login_google).performClick()
        val signIn = shadowOf(login).nextStartedActivityForResult
        val hub = Robolectric.buildActivity(SignInHubActivity::class.java, signIn.intent).create().get()
        shadowOf(login).receiveResult(signIn.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
        val t0 = System.currentTimeMillis()
        awaitStarted(MainActivity::class.java)
        println("took " + (System.currentTimeMillis() - t0) + " fcm " + PreferencesManager.init(app).fcmToken)
        idleUntil { io { AppDatabase.getInstance(app).memberDao().getDirectData() } != null }
        val member = io { AppDatabase.getInstance(app).memberDao().getDirectData() }
        assertEquals("g-1002", member?.social_id)
        assertEquals(2, member?.id)
        assertEquals(true, PreferencesManager.init(app).openEcchi)
        assertTrue(login.isFinishing)
    }
}

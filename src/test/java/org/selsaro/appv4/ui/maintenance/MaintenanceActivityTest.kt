/*
 * Checks the maintenance screen's header and buttons. Before any member is stored the header shows
 * the login prompt. Inserting a member row updates the header while the screen is open, showing
 * the name, the account id, and an initial on the member's colour; setting the purchased flag
 * reveals the premium badge. The report button opens the Instagram web page unless the Instagram
 * app resolves the profile intent. The retry button shows a spinner until the main looper has
 * advanced 3.5 seconds.
 */
package org.selsaro.appv4.ui.maintenance

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.utils.PreferencesManager
import java.util.concurrent.TimeUnit

class MaintenanceActivityTest : AppTest() {

    @Test
    fun showsTheMemberOrTheLoginPromptAndThePremiumBadge() {
        val screen = launch(MaintenanceActivity::class.java)
        fun shown(id: Int) = screen.findViewById<View>(id).isShown
        idleUntil { shown(R.id.tv_login) }
        assertFalse(shown(R.id.ll_member) || shown(R.id.tv_premium))
        // Inserted while the screen is open, so the header must react to the database change.
        runBlocking { AppDatabase.getInstance(app).memberDao().insert(MemberData(2, "g-1002", "Budi", img = "", img_color = "#3F51B5")) }
        idleUntil { shown(R.id.ll_member) }
        assertFalse(shown(R.id.tv_login))
        assertEquals("Budi", screen.findViewById<TextView>(R.id.tv_profile_name).text.toString())
        assertEquals("g-1002", screen.findViewById<TextView>(R.id.tv_profile_email).text.toString())
        val letter = screen.findViewById<TextView>(R.id.tv_letter)
        // The initial is the name's first letter, and the colour string "#3F51B5" becomes the
        // opaque int 0xFF3F51B5.
        assertEquals("B" to 0xFF3F51B5.toInt(), letter.text.toString() to (letter.background as ColorDrawable).color)
        PreferencesManager.init(app).purchased = true
        idleUntil { shown(R.id.tv_premium) }
    }

    @Test
    fun reportOpensInstagramAndRetryWaits() {
        val screen = launch(MaintenanceActivity::class.java)
        // Nothing resolves the app intent yet, so the web URL is opened.
        screen.findViewById<View>(R.id.btn_report).performClick()
        assertEquals(Uri.parse("https://instagram.com/comicreader"), nextStarted()?.data)
        val app = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/comicreader")).setPackage("com.instagram.android")
        // Once the package manager resolves the app intent, the button starts the intent aimed at
        // the Instagram package.
        shadowOf(screen.packageManager).addResolveInfoForIntent(app, ResolveInfo())
        screen.findViewById<View>(R.id.btn_report).performClick()
        assertEquals("com.instagram.android", nextStarted()?.`package`)
        val retry = screen.findViewById<View>(R.id.btn_retry)
        retry.performClick()
        assertTrue(!retry.isShown && screen.findViewById<View>(R.id.progress_bar).isShown)
        // After 3.5 seconds of looper time the spinner hides and the retry button returns.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS)
        assertTrue(retry.isShown && !screen.findViewById<View>(R.id.progress_bar).isShown)
    }
}

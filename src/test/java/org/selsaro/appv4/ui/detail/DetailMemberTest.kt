/*
 * Tests the member profile screen: showing the stored member, saving a name, a gender and a
 * cropped photo to Room and the stub server, and logging out members with and without server ids.
 * member() reads the Room row through LiveData.await. logout() uses the menu and the confirm
 * dialog, then waits until the member row and all favourites are gone, so each caller only checks
 * what is left.
 */
package org.selsaro.appv4.ui.detail

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.theartofdev.edmodo.cropper.CropImageActivity
import kotlinx.android.synthetic.main.activity_detail_member.*
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.R
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.ui.detail.member.DetailMemberActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.utils.PreferencesManager
import java.io.File

class DetailMemberTest : DetailBase() {

    /**
     * The condition `{ true }` accepts the first emitted value even when it is null, so a
     * signed-out state can be read.
     */
    private fun member() = db.memberDao().getData().await { true }

    private fun logout(a: DetailMemberActivity): Intent {
        shadowOf(a).clickMenuItem(R.id.logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = awaitStarted(LoginActivity::class.java)
        // The login screen starts with NEW_TASK and CLEAR_TASK, so it replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        db.memberDao().getData().await { it == null }
        db.favoritDao().getAll().await { it!!.isEmpty() }
        return login
    }

    @Test
    fun aLowerCaseStoredGenderChecksItsRadioWithoutOfferingToSave() {
        // A stored "l" still checks the male radio, but the save button stays hidden, because the
        // screen sees no change to save.
        runBlocking { db.memberDao().insert(MemberData(id = 2, social_id = "g-1002", name = "Budi", img_color = "#3F51B5", gender = "l")) }
        val a = launch(DetailMemberActivity::class.java)
        idleUntil { a.radio_male.isChecked }
        assertEquals(View.GONE, a.fab.visibility)
    }

    @Test
    fun memberSavesNameAndGenderAndANewCroppedPhoto() {
        signIn()
        val a = launch(DetailMemberActivity::class.java)
        idleUntil { a.tv_profile_name.text == "Budi" }
        // Without a photo, tv_letter shows the name's first letter.
        assertEquals("B", a.tv_letter.text)
        assertEquals(View.VISIBLE, a.tv_letter.visibility)
        assertTrue(a.radio_male.isChecked)
        assertEquals(View.GONE, a.tv_premium.visibility)

        a.tifed_name.setText("Budi Santoso")
        a.radio_female.performClick()
        a.fab.performClick()
        idleUntil { member()?.name == "Budi Santoso" }
        // The female radio is stored as "P".
        assertEquals("P", member()!!.gender)
        assertEquals("Berhasil disimpan", ShadowToast.getTextOfLatestToast())
        // Entry 1 of the stub server's members list is Budi, so this checks that the save reached
        // the server.
        assertEquals("Budi Santoso", serverList("members")[1].asJsonObject["name"].asString)
        idleUntil { a.tv_profile_name.text == "Budi Santoso" }
        assertEquals(View.VISIBLE, a.tv_letter.visibility)

        // The photo flow starts the crop activity for a result. The test builds that activity,
        // gives it a 300 by 200 PNG as the picked image, then passes the crop's result back to the
        // profile.
        a.fab_image_chooser.performClick()
        val cropIntent = awaitStarted(CropImageActivity::class.java)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        val photo = File(app.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        shadowOf(a).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idleUntil { member()?.img != null }
        val uploaded = OkHttpClient().newCall(Request.Builder().url(member()!!.img!!).build()).execute().use { BitmapFactory.decodeStream(it.body!!.byteStream()) }
        // The 300 by 200 source comes back as 200 by 200 after cropping and upload.
        assertEquals(200 to 200, uploaded.width to uploaded.height)
        idleUntil { a.tv_letter.visibility == View.GONE }
    }

    @Test
    fun logoutEndsTheSessionClearsTheDeviceAndSignsOutOfGoogle() {
        signIn()
        val pm = PreferencesManager.init(app)
        pm.is17Age = true
        pm.totalNotifikasi = 3
        // A stored Google account is written first, so the logout's Google sign-out can be checked
        // afterwards.
        app.getSharedPreferences("google_sign_in", 0).edit().putString("account", "g-1002|Budi|budi@mail.example||").commit()
        runBlocking { db.favoritDao().insert(FavoritData(idseries = 101, name = "Pedang Langit")) }
        val a = launch(DetailMemberActivity::class.java)
        idleUntil { a.tv_profile_name.text == "Budi" }
        logout(a)
        assertTrue(a.isFinishing)
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        // Logout also resets the 17+ flag and the notification count.
        assertFalse(pm.is17Age)
        assertEquals(0, pm.totalNotifikasi)
        // After logout the stub server answers Budi's token with 401, so the session also ended on
        // the server.
        assertEquals(401, api("member/notifikasi").first)
    }

    @Test
    fun withoutIdsTheLogoutIsLocalAndSignsOutOfFacebook() {
        // The member has no id or social_id; this logout checks only the Facebook token.
        runBlocking { db.memberDao().insert(MemberData(name = "Tamu", img_color = "#009688")) }
        // The AccessToken is built through its one-String constructor by reflection.
        AccessToken.setCurrentAccessToken(AccessToken::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance("fb-9|Tamu||"))
        val a = launch(DetailMemberActivity::class.java)
        idleUntil { a.tv_profile_name.text == "Tamu" }
        logout(a)
        assertNull(AccessToken.getCurrentAccessToken())
    }
}

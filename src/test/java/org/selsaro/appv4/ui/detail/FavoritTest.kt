/*
 * Drives the favourite toggle on the series detail screen through a member's add and remove, a
 * guest's path, and an add the server refuses. Each test opens the naga-emas series, waits for the
 * label to read "Favorit" and clicks the toggle. It then checks that three places agree: the label
 * and heart drawable, the server's list read by serverFavourites, and the Room row read through
 * favoritDao.
 */
package org.selsaro.appv4.ui.detail

import android.view.View
import kotlinx.android.synthetic.main.activity_detail_komik.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.R
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.ui.login.LoginActivity

class FavoritTest : DetailBase() {

    /**
     * Keeps only each server entry's idseries, so the assertions compare plain ids.
     */
    private fun serverFavourites() = api("favorit/list").second.getAsJsonArray("data").map { it.asJsonObject["idseries"].asInt }
    private fun heart(a: android.app.Activity) = shadowOf(a.iv_love.drawable).createdFromResId

    @Test
    fun memberAddsAndRemovesOnTheServerThenInRoom() {
        signIn()
        val a = open(detailIntent("naga-emas"))
        idleUntil { a.tv_favorit.text == "Favorit" }
        assertEquals(View.VISIBLE, a.tv_information.visibility)
        a.ll_favorit.performClick()
        idleUntil { a.tv_favorit.text == "Batal Favorit" }
        assertEquals(R.drawable.ic_heart_fully, heart(a))
        assertEquals(View.GONE, a.tv_information.visibility)
        // Before the add the member holds 101 and 104. Sorting then reversing gives a fixed
        // descending order, with the new 105 first.
        assertEquals(listOf(105, 104, 101), serverFavourites().sorted().reversed())
        val row = db.favoritDao().getByIdSeriesLive(105).await()!!
        assertEquals("Naga Emas", row.name)
        assertEquals("Manhua Action, Martial Arts", row.tipeGenre)

        a.ll_favorit.performClick()
        idleUntil { a.tv_favorit.text == "Favorit" }
        assertEquals(R.drawable.ic_heart_empty, heart(a))
        assertEquals(listOf(101, 104), serverFavourites().sorted())
        // Removing must clear the Room row for 105 as well as the server entry.
        assertNull(db.favoritDao().getByIdSeriesLive(105).await { true })
    }

    @Test
    fun guestRemovesALocalFavouriteOrIsSentToLogin() {
        val a = open(detailIntent("naga-emas"))
        idleUntil { a.tv_favorit.text == "Favorit" }
        a.ll_favorit.performClick()
        // A guest with no local row is sent to login instead of adding anything.
        awaitStarted(LoginActivity::class.java)

        // A Room row inserted directly flips the label to "Batal Favorit", so the screen follows
        // the database. A guest may remove that row without login, and no further activity starts.
        runBlocking { db.favoritDao().insert(FavoritData(idseries = 105, name = "Naga Emas")) }
        idleUntil { a.tv_favorit.text == "Batal Favorit" }
        a.ll_favorit.performClick()
        idleUntil { a.tv_favorit.text == "Favorit" }
        assertNull(db.favoritDao().getByIdSeriesLive(105).await { true })
        assertNull(nextStarted())
    }

    @Test
    fun aRefusedAddShowsTheServersMessageAndRestoresTheLabel() {
        // The "fcm-unknown" token gets the add refused. The toast carries the server's message,
        // and neither the label nor Room changes.
        signIn(token = "fcm-unknown")
        val a = open(detailIntent("naga-emas"))
        idleUntil { a.tv_favorit.text == "Favorit" }
        a.ll_favorit.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Sesi tidak valid, silakan login terlebih dahulu" }
        assertEquals("Favorit", a.tv_favorit.text)
        assertNull(db.favoritDao().getByIdSeriesLive(105).await { true })
    }
}

/*
 * Turns incoming Firebase data messages into local notifications and reacts to account events, and
 * sends refreshed push tokens to the backend. onMessageReceived either stores an ad config
 * silently or builds a tap target, optional images and a builder, then lets the "aksi" value
 * decide whether to post it. Some actions also update shared preferences, clear the member table
 * or refresh the notification count. Notifications go through ADMIN_CHANNEL_ID, so the channel is
 * created first on Android O and later. onNewToken saves the token locally and then posts it
 * encrypted, together with the member's social_id.
 */
package org.selsaro.appv4.service.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import java.net.URL
import java.util.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.model.AdConfig
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.login.LoginResponse
import org.selsaro.appv4.utils.EncryptedPreferencesManager
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.SecurityUtil
import org.selsaro.appv4.utils.Utility

class SelsaroFirebaseMessagingService : FirebaseMessagingService() {


    /**
     * Every branch reads its fields from remoteMessage.data, and any missing key simply skips the
     * matching step.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The "config" action never shows a notification. It parses the "data_v4" JSON into
        // AdConfig and stores it. Bad JSON is only printed, and it returns early so none of the
        // notification code runs.
        if (remoteMessage.data["aksi"] == "config") {
            try {
                val stringConfig = remoteMessage.data["data_v4"]
                if (stringConfig != null) {
                    val data = Gson().fromJson(stringConfig, AdConfig::class.java)
                    PreferencesManager.init(baseContext).adConfig = data
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val random = Random()
        // The id is in 0..2999 and serves as both the PendingIntent request code and the
        // notification id. Two messages that draw the same number replace each other's
        // notification.
        val id = random.nextInt(3000)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This must run before notify, because on O and later a notification posted to a
            // channel that does not exist is not shown.
            setupChannels(notificationManager)
        }


        // This is the default tap target. It stays MainActivity when the action is unknown or its
        // "data" is missing or cannot be used.
        var intent = Intent(this, MainActivity::class.java)

        when (remoteMessage.data["aksi"]) {
            "series" -> {

                remoteMessage.data["data"]?.let {
                    intent = DetailKomikActivity.createIntent(this, Utility.selsaroToJson(it))
                }

            }
            "browser" -> {
                remoteMessage.data["data"]?.let {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(it)
                }
            }
            "balasan" -> {
                remoteMessage.data["data"]?.let {
                    // A non-numeric value gives null, so the intent stays MainActivity. For
                    // example, "42" opens comment 42, but "abc" falls back to MainActivity.
                    val idkomentar = it.toIntOrNull()

                    idkomentar?.let { id->
                        intent = DetailKomentarActivity.createIntent(this,id)
                    }
                }
            }
        }


        // Only chapter taps get SINGLE_TOP and the favourite extra, so an existing top instance of
        // the target activity can be reused instead of recreated.
        if (remoteMessage.data["aksi"] == "chapter") {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_FAVORIT", "helper")
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }


        // Browser intents get flag 0, so the PendingIntent can be fired more than once. Every
        // other action gets FLAG_ONE_SHOT, so it can be used only once.
        val sp = PendingIntent.getActivity(
            this, id, intent, if (remoteMessage.data["aksi"] != "browser") {
                PendingIntent.FLAG_ONE_SHOT
            } else {
                0
            }
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // create notification

        val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
            .apply {
                // Android N (API 24) and later get selsaro_logo_small, and older versions get
                // ic_selsaro_logo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSmallIcon(R.drawable.selsaro_logo_small)
                } else {
                    setSmallIcon(R.drawable.ic_selsaro_logo)
                }

                setContentTitle(remoteMessage.data["judul"])
                setContentText(remoteMessage.data["pesan"])
                // BigTextStyle is the default expanded look. A downloaded "gambar" image below
                // replaces it with BigPictureStyle.
                setStyle(NotificationCompat.BigTextStyle().bigText(remoteMessage.data["pesan"]))
                setAutoCancel(true)
                setSound(defaultSoundUri)
                setDefaults(Notification.DEFAULT_VIBRATE)
                setLights(Color.RED, 1000, 300)
                setContentIntent(sp)
            }

        if (remoteMessage.data["avatar"] != null) {
            try {
                // The avatar is fetched and decoded in blocking calls on the current thread. Any
                // failure is logged, and the notification is still built without a large icon.
                val input = URL(remoteMessage.data["avatar"]).openConnection().getInputStream()
                val myBitmap: Bitmap = input.use { BitmapFactory.decodeStream(it) }
                mBuilder.setLargeIcon(myBitmap)

            } catch (e: Exception) {
                Log.d("Error", e.message ?: "Unknown")
            }
        }

        var time = 0L
        if (remoteMessage.data["waktu"] != null) {
            time = Utility.getTimeMilliSec(remoteMessage.data["waktu"] ?: "")
            // A timestamp is set only when the parsed time is positive. Otherwise the builder
            // keeps its own default time.
            if (time > 0) mBuilder.setWhen(time)
        }

        if (remoteMessage.data["gambar"] != null) {
            // Chapter images are skipped here because the "chapter" branch loads them later
            // through Glide, and only after its checks pass.
            if (remoteMessage.data["aksi"] != "chapter") {
                try {
                    var myBitmap: Bitmap? = null
                    val input = URL(remoteMessage.data["gambar"]).openConnection().getInputStream()
                    myBitmap = input.use { BitmapFactory.decodeStream(it) }

                    if (myBitmap != null) {
                        // The decoded bitmap is scaled down before it becomes the big picture. A
                        // null decode leaves the text style in place.
                        val photo = Utility.scaleDownBitmap(myBitmap, 1700f, true)

                        mBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(photo))
                    }
                } catch (e: Exception) {
                    Log.d("Error", e.message ?: "Unknown")
                }
            }
        }

        val preferencesManager  = PreferencesManager.init(baseContext)

        // Each branch decides whether the built notification is posted. Only "balasan" and
        // "chapter" can skip posting, depending on preferences and the favourite lookup.
        when (remoteMessage.data["aksi"]) {
            "purchased" -> {
                // Both the encrypted and the plain preference stores get the purchased flag. The
                // purchase time is saved as a millisecond string.
                EncryptedPreferencesManager.init(baseContext).purchased = true
                preferencesManager.purchased = true
                preferencesManager.lastPurchasedTimestamp = System.currentTimeMillis().toString()
                notificationManager.notify(id, mBuilder.build())
            }
            "balasan" -> {
                if (preferencesManager.isAllowNotificationReply) {
                    notificationManager.notify(id, mBuilder.build())
                }
            }
            "onedevice" -> {
                // The cleanup runs in a separate coroutine, and the notification below is posted
                // without waiting for it. The member table is cleared, and purchase and ecchi
                // access are reset in both stores.
                GlobalScope.launch {
                    val database = AppDatabase.getInstance(application)
                    database.memberDao().clear()
                    preferencesManager.openEcchi = false
                    preferencesManager.purchased = false
                    EncryptedPreferencesManager.init(baseContext).purchased = false
                }
                notificationManager.notify(id, mBuilder.build())
            }
            "chapter" -> {


                // If "idseries" is missing or not a number, nothing is posted for this chapter.
                val idd = remoteMessage.data["idseries"]?.toIntOrNull()
                idd?.let { idSeries ->

                        val database = AppDatabase.getInstance(application)
                        // Only series found by favoritDao().getByIdSeries lead to a notification.
                        // A null result ends the branch silently.
                        val bk = database.favoritDao().getByIdSeries(idSeries)

                        if (bk != null) {
                            val waktu = remoteMessage.data["waktu"] ?: ""
                            val time1 = Utility.getTimeMilliSec(waktu)
                            // The upcomic record is saved before the settings check, so it is kept
                            // even when chapter notifications are turned off.
                            preferencesManager.addUpcomic(idSeries,time1)


                            if (!preferencesManager.isAllowNotificationChapter) {

                                // This exits onMessageReceived entirely, so nothing is posted for
                                // this chapter.
                                return
                            }

                            if (remoteMessage.data["gambar"] != null) {
                                val requestOptions = RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .format(DecodeFormat.PREFER_ARGB_8888)
                                    .override(512, 256)
                                    .encodeQuality(90)
                                // Glide loads the image on its own threads, at 512x256 and
                                // centre-cropped, without disk caching. The notification is posted
                                // from the listener, not from this method.
                                Glide.with(applicationContext)
                                    .load(remoteMessage.data["gambar"])
                                    .centerCrop()
                                    .apply(
                                        requestOptions
                                    )
                                    .addListener(object : RequestListener<Drawable> {
                                        override fun onLoadFailed(
                                            e: GlideException?,
                                            model: Any?,
                                            target: Target<Drawable>?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            // A failed image load still posts the notification,
                                            // with the text style that was set earlier.
                                            notificationManager.notify(id, mBuilder.build())
                                            return false
                                        }

                                        override fun onResourceReady(
                                            resource: Drawable?,
                                            model: Any?,
                                            target: Target<Drawable>?,
                                            dataSource: DataSource?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            // A null drawable produces a null bitmap for
                                            // BigPictureStyle.
                                            mBuilder.setStyle(
                                                NotificationCompat.BigPictureStyle().bigPicture(
                                                    resource?.toBitmap()
                                                )
                                            )
                                            notificationManager.notify(id, mBuilder.build())
                                            // Returning false lets Glide finish its normal
                                            // handling of the result.
                                            return false
                                        }
                                    })
                                    .submit(512, 256)
                            } else {
                                notificationManager.notify(id, mBuilder.build())
                            }
                        }

                }
            }
            else -> {
                notificationManager.notify(id, mBuilder.build())
            }
        }

        if (remoteMessage.data["aksi"] == "balasan") {
            // The count is refreshed for every reply message, even when the reply notification was
            // suppressed by the user setting.
            updateTotalNotification()
        }
    }

    /**
     * Fetches the member's unread-notification total with the auth header and stores it in
     * preferences. The value is stored only when status is true and the total is non-null. Errors
     * are ignored.
     */
    private fun updateTotalNotification() {
        val androidNetworking = AndroidNetworking.get("https://api.comicreader.example/back-api/member/notifikasi")
            .setPriority(Priority.HIGH)

        val headerToken = EndPoints.headerToken(baseContext)
        headerToken.let { androidNetworking.addHeaders(it) }
            .build()
            .getAsObject(MemberNotifikasiResponse::class.java, object : ParsedRequestListener<MemberNotifikasiResponse> {
                override fun onResponse(response: MemberNotifikasiResponse?) {
                    response?.let { total ->
                        if (response.status && total.total_notifikasi != null) {
                            PreferencesManager.init(baseContext).totalNotifikasi = total.total_notifikasi
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                }

            })
    }


    /**
     * Creating a channel that already exists does not reset importance or other settings the user
     * has changed, so calling this for every message keeps the channel present without undoing
     * those choices.
     */
    private fun setupChannels(notificationManager: NotificationManager?) {
        val adminChannelName = "New notification"
        val adminChannelDescription = "Device to device notification"

        val adminChannel: NotificationChannel
        adminChannel = NotificationChannel(
            ADMIN_CHANNEL_ID,
            adminChannelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = Color.RED
        adminChannel.enableVibration(true)
        // With a null manager no channel is created.
        notificationManager?.createNotificationChannel(adminChannel)
    }


    // send token to server

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Android calls this whenever Firebase issues a new token. The upload runs in the
        // background so this callback returns immediately.
        updateFcmToServer(token)
    }

    /**
     * The token is saved locally even when it cannot be sent. It is sent only if the stored member
     * has a non-empty social_id. Any exception inside the coroutine is printed and the upload is
     * dropped.
     */
    private fun updateFcmToServer(token: String) {
        GlobalScope.launch {
            try {


            val pm = PreferencesManager.init(baseContext)
            pm.fcmToken = token

            val database = AppDatabase.getInstance(application)
            val memberData = database.memberDao().getDirectData()
            val socialId = memberData?.social_id
            // When no member is stored or social_id is empty, only the local copy of the token is
            // kept.
            if (socialId.isNullOrEmpty()) return@launch


            val jsonObject = JSONObject()
            jsonObject.put("social_id", socialId)
            jsonObject.put("fcm_token", token)

            // The JSON with social_id and fcm_token is encrypted on the IO dispatcher. The
            // resulting string becomes the "data" form field.
            val dataEnc = withContext(Dispatchers.IO) {
                val securityUtil = SecurityUtil()
                securityUtil.encrypt(jsonObject.toString())
            }

            withContext(Dispatchers.Main) {

                // The request is started from the Main dispatcher. Both the response and any error
                // are ignored.
                AndroidNetworking.post("https://api.comicreader.example/back-api/authory/token")
                    .setPriority(Priority.HIGH)
                    .addHeaders(EndPoints.headerToken(baseContext, false))
                    .addBodyParameter("data", dataEnc)
                    .build()
                    .getAsObject(LoginResponse::class.java, object : ParsedRequestListener<LoginResponse> {
                        override fun onResponse(response: LoginResponse?) {
                        }

                        override fun onError(anError: ANError?) {
                        }

                    })
            }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * The builder and setupChannels share this id, so the notification lands in the channel
         * that was just created.
         */
        const val ADMIN_CHANNEL_ID = "admin_channel"
    }
}

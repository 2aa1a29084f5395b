/*
 * Stores app settings and cached server data in one private SharedPreferences store, with each
 * value exposed as a Kotlin property. A getter reads a key, and a setter writes it and commits at
 * once. The companion's init must run before any instance is built, because construction reads the
 * lateinit store and context that init sets. Structured values are kept as Gson JSON strings and
 * decoded on every read; most decoders fall back to null, an empty list or a default object. The
 * purchased flag and the stored AdConfig together drive the ad-rotation getters, and several
 * timestamp keys turn a stored date into a show-again decision.
 */
package org.selsaro.appv4.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.selsaro.appv4.database.ads.AdBanner
import org.selsaro.appv4.database.ads.AdInterstitial
import org.selsaro.appv4.database.ads.AdNative
import org.selsaro.appv4.database.ads.AdNativeBanner
import org.selsaro.appv4.database.ads.AdNativeStatic
import org.selsaro.appv4.database.model.AdConfig
import org.selsaro.appv4.database.model.KonfigData
import org.selsaro.appv4.database.model.LocalReaction
import org.selsaro.appv4.database.model.StickerDrive
import org.selsaro.appv4.database.model.TooltipData
import org.selsaro.appv4.database.model.Wording
import org.selsaro.appv4.service.download.DownloadWorker
import org.selsaro.appv4.ui.genre.GenreResponse
import org.selsaro.appv4.ui.rakbuku.favorit.UpcomicData
import org.selsaro.appv4.ui.rakbuku.favorit.Upcomics

class PreferencesManager {
    companion object {
        /**
         * Shared by every instance and read by all property accessors; an instance built before
         * init runs throws UninitializedPropertyAccessException from its field initializers.
         */
        private lateinit var preferences: SharedPreferences
        /**
         * Used only by the download directory initializer, to find the app's external files
         * folder.
         */
        private lateinit var mContext: Context

        /**
         * Opens a separate store named app_cache and returns it without keeping it in the
         * companion, so no property in this class reads or writes that store.
         */
        fun initCache(context: Context): SharedPreferences {
            return context.getSharedPreferences("app_cache", Context.MODE_PRIVATE)
        }

        /**
         * Must run before any instance is built. It binds the shared store named "this" and the
         * context, then returns a new instance whose fields are set from them.
         */
        fun init(context: Context): PreferencesManager {
            preferences = context.getSharedPreferences("this", Context.MODE_PRIVATE)
            mContext = context
            return PreferencesManager()
        }
    }

    /**
     * Holds the store bound at construction; the properties below use the companion field, so both
     * name the same store unless init is later called with another context.
     */
    var prefs: SharedPreferences = preferences

    /**
     * Builds a file URI for a downloads folder inside a Selsaro directory under the app's external
     * files directory; its string form is the default for downloadFolder.
     */
    private val defaultDownloadsDir: Uri = Uri.fromFile(
        File(
            mContext.getExternalFilesDir(null)?.absolutePath + File.separator + "Selsaro",
            "downloads"
        )
    )

    /**
     * Decodes the stored JSON on every read. A missing key gives the empty default, which Gson
     * maps to null. Malformed JSON is not caught here and reaches the caller as
     * JsonSyntaxException.
     */
    var konfiguration: KonfigData?
        get() {
            val gson = Gson()
            val raw = preferences.getString("pref_konfiguration", "")
            return if (raw != null) {
                gson.fromJson(raw, KonfigData::class.java)
            } else null
        }
        set(data) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_konfiguration", Gson().toJson(data))
            // commit writes to disk synchronously on the calling thread before the setter returns;
            // its boolean result is ignored here and in every other setter.
            editPrefs.commit()
        }

    var isDayNightMode: Boolean
        get() = preferences.getBoolean("pref_is_day_night_mode", false)
        set(nightMode) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_is_day_night_mode", nightMode)
            editPrefs.commit()
        }

    /**
     * With nothing stored, this returns the default download directory URI string rather than
     * null.
     */
    var downloadFolder: String?
        get() = preferences.getString(
            "pref_download_folder",
            defaultDownloadsDir.toString()
        )
        set(folder) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_download_folder", folder)
            editPrefs.commit()
        }

    /**
     * Defaults to true, so fullscreen is on until turned off.
     */
    var isFullscreenMode: Boolean
        get() = preferences.getBoolean("pref_is_fullscreen_mode", true)
        set(mode) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_is_fullscreen_mode", mode)
            editPrefs.commit()
        }

    /**
     * Defaults to 0 when no mode has been chosen.
     */
    var loadChapterMode: Int
        get() = preferences.getInt("pref_load_chapter_mode", 0)
        set(mode) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_load_chapter_mode", mode)
            editPrefs.commit()
        }

    /**
     * Defaults to true when never set.
     */
    var isAutoClearCache: Boolean
        get() = preferences.getBoolean("pref_is_auto_clear_cache", true)
        set(mode) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_is_auto_clear_cache", mode)
            editPrefs.commit()
        }

    /**
     * Both notification switches default to true when never set.
     */
    var isAllowNotificationChapter: Boolean
        get() = preferences.getBoolean("pref_is_allow_notification_chapter", true)
        set(mode) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_is_allow_notification_chapter", mode)
            editPrefs.commit()
        }

    var isAllowNotificationReply: Boolean
        get() = preferences.getBoolean("pref_is_allow_notification_reply", true)
        set(mode) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_is_allow_notification_reply", mode)
            editPrefs.commit()
        }

    /**
     * Defaults to 0; the setter stores whatever count it is given.
     */
    var totalNotifikasi: Int
        get() = preferences.getInt("pref_total_notifikasi", 0)
        set(mode) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_total_notifikasi", mode)
            editPrefs.commit()
        }


    var fcmToken: String?
        // Falls back to the alternative token when no FCM token is stored
        get() {
            val res = preferences.getString("pref_fcm_token", "")
            return if (res.isNullOrEmpty()) {
                altToken
            } else res
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_fcm_token", value)
            editPrefs.commit()
        }

    /**
     * Reads an empty string rather than null when unset, so fcmToken can fall back to an empty
     * string.
     */
    var altToken: String?
        get() {
            return preferences.getString("pref_alt_token", "")
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_alt_token", value)
            editPrefs.commit()
        }

    /**
     * An empty stored value decodes to null, and unparsable JSON is caught and also gives null, so
     * a missing value and a corrupt one look the same to the caller.
     */
    var genres: GenreResponse?
        get() {
            val raw = preferences.getString("pref_genres", "")
            return if (raw != null) {
                try {
                    Gson().fromJson(raw, GenreResponse::class.java)
                } catch (e: JsonSyntaxException) {
                    null
                }
            } else null
        }
        set(data) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_genres", Gson().toJson(data))
            editPrefs.commit()
        }

    /**
     * Purchased users read -1 whatever count is stored; otherwise an unset count defaults to 3.
     */
    var adReaderCount: Int
        get() {
            return if (purchased) {
                -1
            } else
                preferences.getInt("pref_ad_reader_count", 3)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_ad_reader_count", value)
            editPrefs.commit()
        }

    /**
     * Picks the next banner type. It starts from the stored name (the first enum constant by
     * default), skips any type whose name is in the config's banner list, and moves forward by
     * ordinal, wrapping to the lowest allowed one. Example with constants at ordinals 0 to 3:
     * stored ordinal 1 with a list naming 1 and 2 gives ordinal 3; a list naming 1, 2 and 3 wraps
     * to 0; a list naming all four gives null. Purchased users get null.
     */
    var stepAdBanner: AdBanner?
        get() {
            if (purchased)
                return null
            val res = preferences.getString("pref_step_ad_banner", AdBanner.values()[0].name)
                ?: AdBanner.values()[0].name


            // A stored name that matches no constant leaves adType null, which sends control to
            // the else branch and the lowest allowed constant.
            var adType = AdBanner.values().filter {
                it.name == res
            }.getOrNull(0)

            // adConfig is read and decoded again on each call; a missing list means no type is
            // excluded.
            val pref = adConfig.banner ?: emptyList()

            // A stored type that is not in the list is returned unchanged; only an excluded type
            // starts the search for a replacement.
            if (adType != null) {
                if (pref.contains(adType.name)) {
                    // Looks only at constants after the stored one, so rotation moves forward
                    // before it wraps.
                    adType =
                        AdBanner.values()
                            .filter { !pref.contains(it.name) && it.ordinal > adType!!.ordinal }
                            .getOrNull(0)
                    // No allowed constant comes after the stored ordinal, so this wraps to the
                    // lowest allowed one; it stays null when every name is listed.
                    if (adType == null) {
                        adType =
                            AdBanner.values().filter { !pref.contains(it.name) }.getOrNull(0)
                    }
                }
            } else {
                adType =
                    AdBanner.values().filter { !pref.contains(it.name) }.getOrNull(0)
            }
            return adType
        }
        set(value) {
            val editPrefs = preferences.edit()
            // Passing null to putString removes the key, so the next read starts again from the
            // first constant.
            editPrefs.putString("pref_step_ad_banner", value?.name)
            editPrefs.commit()
        }


    /**
     * Uses the same forward-skipping selection as stepAdBanner, over the native enum, under its
     * own key.
     */
    var stepAdNative: AdNative?
        get() {
            if (purchased)
                return null

            val res = preferences.getString("pref_step_ad_native", AdNative.values()[0].name)
                ?: AdNative.values()[0].name


            var adType = AdNative.values().filter {
                it.name == res
            }.getOrNull(0)

            // The names to skip come from the native list of the stored ad config.
            val pref = adConfig.native ?: emptyList()

            if (adType != null) {
                if (pref.contains(adType.name)) {
                    adType =
                        AdNative.values()
                            .filter { !pref.contains(it.name) && it.ordinal > adType!!.ordinal }
                            .getOrNull(0)
                    if (adType == null) {
                        adType =
                            AdNative.values().filter { !pref.contains(it.name) }.getOrNull(0)
                    }
                }
            } else {
                adType =
                    AdNative.values().filter { !pref.contains(it.name) }.getOrNull(0)
            }
            return adType
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_step_ad_native", value?.name)
            editPrefs.commit()
        }


    /**
     * Uses the same selection over the static native enum, skipping names taken from
     * native_static.
     */
    var stepAdNativeStatic: AdNativeStatic?
        get() {
            if (purchased)
                return null
            val res =
                preferences.getString("pref_step_ad_native_static", AdNativeStatic.values()[0].name)
                    ?: AdNativeStatic.values()[0].name


            var adType = AdNativeStatic.values().filter {
                it.name == res
            }.getOrNull(0)

            val pref = adConfig.native_static ?: emptyList()

            if (adType != null) {
                if (pref.contains(adType.name)) {
                    adType =
                        AdNativeStatic.values()
                            .filter { !pref.contains(it.name) && it.ordinal > adType!!.ordinal }
                            .getOrNull(0)
                    if (adType == null) {
                        adType =
                            AdNativeStatic.values().filter { !pref.contains(it.name) }.getOrNull(0)
                    }
                }
            } else {
                adType =
                    AdNativeStatic.values().filter { !pref.contains(it.name) }.getOrNull(0)
            }
            return adType
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_step_ad_native_static", value?.name)
            editPrefs.commit()
        }

    /**
     * Uses the same selection over the native banner enum, skipping names taken from
     * native_banner.
     */
    var stepAdNativeBanner: AdNativeBanner?
        get() {
            if (purchased)
                return null
            val res =
                preferences.getString("pref_step_ad_native_banner", AdNativeBanner.values()[0].name)
                    ?: AdNativeBanner.values()[0].name


            var adType = AdNativeBanner.values().filter {
                it.name == res
            }.getOrNull(0)

            val pref = adConfig.native_banner ?: emptyList()

            if (adType != null) {
                if (pref.contains(adType.name)) {
                    adType =
                        AdNativeBanner.values()
                            .filter { !pref.contains(it.name) && it.ordinal > adType!!.ordinal }
                            .getOrNull(0)
                    if (adType == null) {
                        adType =
                            AdNativeBanner.values().filter { !pref.contains(it.name) }.getOrNull(0)
                    }
                }
            } else {
                adType =
                    AdNativeBanner.values().filter { !pref.contains(it.name) }.getOrNull(0)
            }
            return adType
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_step_ad_native_banner", value?.name)
            editPrefs.commit()
        }

    /**
     * Uses the same selection over the interstitial enum and the config's interstitial list, under
     * a key separate from the reward step.
     */
    var stepAdInters: AdInterstitial?
        get() {
            if (purchased)
                return null

            val res = preferences.getString(
                "pref_step_ad_inters_new",
                AdInterstitial.values()[0].name
            )
                ?: AdInterstitial.values()[0].name


            var adType = AdInterstitial.values().filter {
                it.name == res
            }.getOrNull(0)

            val pref = adConfig.interstitial ?: emptyList()

            if (adType != null) {
                if (pref.contains(adType.name)) {
                    adType =
                        AdInterstitial.values()
                            .filter { !pref.contains(it.name) && it.ordinal > adType!!.ordinal }
                            .getOrNull(0)
                    if (adType == null) {
                        adType =
                            AdInterstitial.values()
                                .filter { !pref.contains(it.name) }
                                .getOrNull(0)
                    }
                }
            } else {
                adType =
                    AdInterstitial.values().filter { !pref.contains(it.name) }.getOrNull(0)
            }
            return adType
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_step_ad_inters_new", value?.name)
            editPrefs.commit()
        }


    /**
     * Uses the same interstitial enum and the same skip list as stepAdInters but keeps its own
     * position under another key, so the two rotations move independently.
     */
    var stepAdReward: AdInterstitial?
        get() {
            if (purchased)
                return null
            val res = preferences.getString(
                "pref_step_ad_reward_new",
                AdInterstitial.values()[0].name
            )
                ?: AdInterstitial.values()[0].name


            var adType = AdInterstitial.values().filter {
                it.name == res
            }.getOrNull(0)

            val pref = adConfig.interstitial ?: emptyList()

            if (adType != null) {
                if (pref.contains(adType.name)) {
                    adType =
                        AdInterstitial.values()
                            .filter { !pref.contains(it.name) && it.ordinal > adType!!.ordinal }
                            .getOrNull(0)
                    if (adType == null) {
                        adType =
                            AdInterstitial.values()
                                .filter { !pref.contains(it.name) }
                                .getOrNull(0)
                    }
                }
            } else {
                adType =
                    AdInterstitial.values().filter { !pref.contains(it.name) }.getOrNull(0)
            }
            return adType
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_step_ad_reward_new", value?.name)
            editPrefs.commit()
        }

    var is17Age: Boolean
        get() {
            return preferences.getBoolean("pref_is_17_age", false)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_is_17_age", value)
            editPrefs.commit()
        }

    var askTermsOfUsage: Boolean
        get() {
            return preferences.getBoolean("pref_ask_term_of_usage", false)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_ask_term_of_usage", value)
            editPrefs.commit()
        }

    /**
     * Backs addUpcomic and removeUpcomic; empty or unparsable JSON reads as null.
     */
    private var upcomics: Upcomics?
        get() {
            val raw = preferences.getString("pref_upcomics", "")
            return if (raw != null) {
                try {
                    Gson().fromJson(raw, Upcomics::class.java)
                } catch (e: JsonSyntaxException) {
                    null
                }
            } else null
        }
        set(data) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_upcomics", Gson().toJson(data))
            editPrefs.commit()
        }

    /**
     * Counts one more hit for a series: the first hit creates an entry with total 1, and a repeat
     * adds one to total and overwrites the timestamp. Example: with entries for series 5 (total 2)
     * and 9, adding 5 at time t gives total 3 and timestamp t, while adding 7 appends a new entry
     * with total 1.
     */
    fun addUpcomic(idseries: Int, timestamp: Long) {
        // When nothing usable is stored, a new list holding only this series replaces whatever was
        // there.
        if (upcomics?.data == null) {
            val mut = Upcomics(
                mutableListOf(
                    UpcomicData(
                        idseries = idseries,
                        total = 1,
                        timestamp = timestamp
                    )
                )
            )
            upcomics = mut
            return
        }

        // Both lines parse the same stored JSON, so the index found here points at the same entry
        // in list.
        val index = upcomics?.data?.toMutableList()?.indexOfFirst { it.idseries == idseries } ?: -1
        val list = upcomics?.data?.toMutableList()
        if (index >= 0) {
            // Changes the decoded copy in place; nothing is saved until the whole list is assigned
            // back below.
            ++list!![index].total
            list[index].timestamp = timestamp
        } else {
            list?.add(
                UpcomicData(
                    idseries = idseries,
                    total = 1,
                    timestamp = timestamp
                )
            )
        }

        val mut = Upcomics(data = list!!)
        // Assigning the property is what saves the change, through the setter.
        upcomics = mut
    }

    /**
     * Removes every stored entry whose series id is among the arguments, and writes only when at
     * least one entry matched.
     */
    fun removeUpcomic(vararg idseries: Int) {
        val dataValues = upcomics?.data?.toMutableList()
        val matches = dataValues?.filter { it.idseries in idseries.toList() }
        // matches is null when nothing is stored, and the == true check treats that the same as an
        // empty match list, so no write happens.
        if (matches?.isNotEmpty() == true) {
            dataValues.removeAll(matches)
            upcomics = Upcomics(data = dataValues)
        }
    }

    /**
     * Reads true when no date is stored or when the day difference from it is null or at least 2.
     * Example: a difference of 1 gives true != true, which is false; a difference of 2 gives false
     * != true, which is true. Setting true erases the date so the next read is true; setting false
     * records the current local time.
     */
    var shouldClearCache: Boolean
        get() {
            val str = preferences.getString("pref_last_clear_cache", "")
            if (!str.isNullOrEmpty()) {
                val days = Utility.getDifferentDays(str)
                return days?.let {
                    datetime@ it < 2
                } != true
            }
            return true
        }
        set(mode) {
            val editPrefs = preferences.edit()
            if (mode) {
                editPrefs.putString("pref_last_clear_cache", "")
            } else {
                val formatter = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                )
                val calendar = Calendar.getInstance()
                // The string written here is what the getter later passes to
                // Utility.getDifferentDays.
                editPrefs.putString("pref_last_clear_cache", formatter.format(calendar.time))
            }
            editPrefs.commit()
        }

    /**
     * Follows the same two-day rule as shouldClearCache against its own key: an empty stamp or a
     * gap of 2 or more days reads true, and a gap of 0 or 1 reads false.
     */
    var shouldLaunchReview: Boolean
        get() {
            val str = preferences.getString("pref_last_ask_review", "")
            if (!str.isNullOrEmpty()) {
                val days = Utility.getDifferentDays(str)
                return days?.let {
                    datetime@ it < 2
                } != true
            }
            return true
        }
        set(mode) {
            val editPrefs = preferences.edit()
            if (mode) {
                editPrefs.putString("pref_last_ask_review", "")
            } else {
                val formatter = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                )
                val calendar = Calendar.getInstance()
                editPrefs.putString("pref_last_ask_review", formatter.format(calendar.time))
            }
            editPrefs.commit()
        }


    /**
     * Stored and returned as given; an unset key reads as an empty string.
     */
    var inactive: String?
        get() = preferences.getString("pref_inactive", "")
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_inactive", value)
            editPrefs.commit()
        }

    /**
     * Defaults to 0 when no version has been recorded.
     */
    var lastVersionCode: Int
        get() = preferences.getInt("pref_last_version_code", 0)
        set(mode) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_last_version_code", mode)
            editPrefs.commit()
        }

    // Region Play Store referrel

    var isInstallReferrer: Boolean
        get() = preferences.getBoolean("pref_is_install_referrer", false)
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_is_install_referrer", value)
            editPrefs.commit()
        }

    // End region Play Store referrel

    // Region Tooltip

    var tooltip: TooltipData?
        get() {
            // Never returns null: an empty stored value decodes to null and is replaced by a
            // default TooltipData, and any parse exception gives the same default.
            val str = preferences.getString("pref_tooltip", "")
            return try {
                Gson().fromJson(str, TooltipData::class.java) ?: TooltipData()
            } catch (e: Exception) {
                TooltipData()
            }
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_tooltip", Gson().toJson(value))
            editPrefs.commit()
        }

    // End region Tooltip

    // Region preferred ad format

    var adConfig: AdConfig
        get() {
            // Never null: an empty key or any decoding exception gives a default AdConfig. Every
            // ad step getter reads this property on each call.
            val str = preferences.getString("pref_ad_format", "")
            return if (!str.isNullOrEmpty()) {
                try {
                    Gson().fromJson(str, AdConfig::class.java)
                } catch (e: Exception) {
                    AdConfig()
                }
            } else {
                AdConfig()
            }
        }
        set(data) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_ad_format", Gson().toJson(data))
            editPrefs.commit()
        }

    /**
     * When true, adReaderCount reads -1 and every ad step getter returns null without looking at
     * the config.
     */
    var purchased: Boolean
        get() {
            return preferences.getBoolean("pref_purchased", false)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_purchased", value)
            editPrefs.commit()
        }

    // End region preferred ad format

    // Region searchHistory
    var searchHistory: List<String>
        get() {
            // An empty value makes Gson return null, which becomes an empty list, and malformed
            // JSON also gives an empty list. The setter stores the list as given, with no
            // de-duplication or size limit.
            val str = preferences.getString("pref_search_history", "")
            val listType = object : TypeToken<List<String>>() {}.type
            return try {
                Gson().fromJson<List<String>>(str, listType) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_search_history", Gson().toJson(value))
            editPrefs.commit()
        }
    // End region searchHistory

    // Region sortFavorite
    var sortFavorite: Int
        get() {
            return preferences.getInt("pref_sort_favorite", 0)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_sort_favorite", value)
            editPrefs.commit()
        }
    // End region sortFavorite

    // Region viewFavorite
    var viewTypeFavorite: Int
        get() {
            // Defaults to 3 when no view type has been chosen.
            return preferences.getInt("pref_view_type_favorite", 3)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_view_type_favorite", value)
            editPrefs.commit()
        }
    // End region viewFavorite

    // Region marathon
    var isMarathon: Boolean
        get() {
            // Reads true when never set.
            return preferences.getBoolean("pref_marathon", true)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_marathon", value)
            editPrefs.commit()
        }

    // End region marathon

    // Region Quality
    var imageQuality: String?
        get() {
            // An unset quality reads as an empty string, not null.
            return preferences.getString("pref_image_quality", "")
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_image_quality", value)
            editPrefs.commit()
        }
    // End region Quality

    // Region normal mode reader
    var useNightShield: Boolean
        get() {
            return preferences.getBoolean("pref_use_night_shield", false)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_use_night_shield", value)
            editPrefs.commit()
        }
    var useBrightness: Boolean
        get() {
            return preferences.getBoolean("pref_use_brightness", false)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putBoolean("pref_use_brightness", value)
            editPrefs.commit()
        }
    /**
     * Defaults to 0 when unset; no range is enforced here.
     */
    var brightnessValue: Int
        get() {
            return preferences.getInt("pref_brightness_value", 0)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_brightness_value", value)
            editPrefs.commit()
        }
    // End region normal mode reader

    // Region last purchased
    var lastPurchasedTimestamp: String?
        get() {
            // Kept as a plain string; an unset key reads as an empty string.
            return preferences.getString("pref_last_purchased_timestamp", "")
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_last_purchased_timestamp", value)
            editPrefs.commit()
        }

    // End region last purchased

    // Region wording
    var wording: Wording?
        get() {
            // Unlike tooltip, this returns null both for an empty stored value and for unparsable
            // JSON.
            val str = preferences.getString("pref_wording", "")
            return try {
                Gson().fromJson(str, Wording::class.java)
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_wording", Gson().toJson(value))
            editPrefs.commit()
        }

    // End region wording

    // Region stickerDrive
    var stickerDrive: StickerDrive?
        get() {
            // Like wording, an empty value or any parse failure reads as null.
            val str = preferences.getString("pref_sticker_drive", "")
            return try {
                Gson().fromJson(str, StickerDrive::class.java)
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_sticker_drive", Gson().toJson(value))
            editPrefs.commit()
        }

    // End region stickerDrive

    // Stored as 0 (false), 1 (true) or -1 (unset)
    var openEcchi: Boolean?
        get() {
            // A missing key reads as 0, so an unset value returns false. Only an explicit null
            // write stores -1 and reads back as null, and any other stored integer also reads as
            // null.
            return when (preferences.getInt("pref_timeout", 0)) {
                0 -> false
                1 -> true
                else -> null
            }
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putInt(
                "pref_timeout", when(value) {
                    true -> 1
                    false -> 0
                    else -> -1
                }
            )
            editPrefs.commit()
        }

    // Region Local Pinned Playlist
    var pinnedPlaylistTitle: List<String>
        get() {
            // Decoded as a list of strings, like searchHistory; empty or unparsable data reads as
            // an empty list.
            val str = preferences.getString("pref_pinned_playlist", "")
            val listType = object : TypeToken<List<String>>() {}.type
            return try {
                Gson().fromJson<List<String>>(str, listType) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_pinned_playlist", Gson().toJson(value))
            editPrefs.commit()
        }

    // End region Local Pinned Playlist

    // Region Download WorkManager
    var downloadWorkers: List<DownloadWorker>
        get() {
            // An empty value or any decoding exception gives an empty list rather than an error.
            val str = preferences.getString("pref_download_workers", "")
            val listType = object : TypeToken<List<DownloadWorker>>() {}.type
            return try {
                Gson().fromJson<List<DownloadWorker>>(str, listType) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_download_workers", Gson().toJson(value))
            editPrefs.commit()
        }
    // End region Download WorkManager

    // Region Local Reaction

    var localReactionList: List<LocalReaction>
        get() {
            // Written through addLocalReaction, this list is newest first and holds at most 30
            // entries; the public setter stores any list unchanged.
            val str = preferences.getString("PREF_LOCAL_REACTION", "")
            val listType = object : TypeToken<List<LocalReaction>>() {}.type
            return try {
                Gson().fromJson<List<LocalReaction>>(str, listType) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("PREF_LOCAL_REACTION", Gson().toJson(value))
            editPrefs.commit()
        }

    /**
     * Decodes the list once and returns the first entry that matches both ids, or null. While
     * writes go through addLocalReaction there is at most one entry per pair.
     */
    fun getLocalReaction(idseries: String, idchapter: String): LocalReaction? {
        for (x in localReactionList) {
            if (x.idseries == idseries && x.idchapter == idchapter) {
                return x
            }
        }
        return null
    }

    /**
     * Replaces any earlier reaction for the same series and chapter, puts the new one first and
     * keeps only the first 30. Example: with 30 entries stored and a new pair, the list grows to
     * 31 and the last entry, the oldest, is dropped.
     */
    fun addLocalReaction(localReaction: LocalReaction) {
        val mut = localReactionList.toMutableList()
        mut.removeAll {
            it.idseries == localReaction.idseries && it.idchapter == localReaction.idchapter
        }
        mut.add(0, localReaction)
        // subList returns a view of mut, which the setter serializes right away.
        localReactionList = if (mut.size > 30) mut.subList(0, 30) else mut
    }

    // End region Local Reaction

    // Region Download Thread

    var downloadThread: Int
        get() {
            // Defaults to 2 when unset; no bounds are applied here.
            return preferences.getInt("pref_download_thread", 2)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_download_thread", value)
            editPrefs.commit()
        }
    // End region Download Thread

    var shouldShowCampaign: Boolean
        get() {
            // Follows the same pattern as shouldClearCache but in minutes, despite the variable
            // name. A gap under 720 minutes reads false. Example: 300 minutes reads false and 720
            // reads true, and an empty stamp or a null difference reads true.
            val str = preferences.getString("pref_last_snooze_campaign", "")
            if (!str.isNullOrEmpty()) {
                val days = Utility.getDifferentMinute(str)
                return days?.let {
                    datetime@ it < 12 * 60 // half days
                } != true
            }
            return true
        }
        set(mode) {
            val editPrefs = preferences.edit()
            // Setting true clears the snooze stamp; setting false records the current time as the
            // start of a new 12-hour snooze.
            if (mode) {
                editPrefs.putString("pref_last_snooze_campaign", "")
            } else {
                val formatter = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                )
                val calendar = Calendar.getInstance()
                editPrefs.putString("pref_last_snooze_campaign", formatter.format(calendar.time))
            }
            editPrefs.commit()
        }

    /**
     * An unset host reads as an empty string.
     */
    var hostCoverLocal: String?
        get() = preferences.getString("pref_host_cover_local", "")
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putString("pref_host_cover_local", value)
            editPrefs.commit()
        }

    /**
     * Defaults to 0 when unset; the setter stores whatever state it is given.
     */
    var scrollAutoState: Int
        get() {
            return preferences.getInt("pref_scroll_auto_state", 0)
        }
        set(value) {
            val editPrefs = preferences.edit()
            editPrefs.putInt("pref_scroll_auto_state", value)
            editPrefs.commit()
        }
}

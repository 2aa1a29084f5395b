/*
 * Carries a parsed comic detail result with series data, chapters and recommendations, parcelable
 * for passing between Android components.
 */
package org.selsaro.appv4.ui.detail.komik

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.selsaro.appv4.database.model.Chapter
import org.selsaro.appv4.database.model.Information
import org.selsaro.appv4.database.model.KomikSpesific
import org.selsaro.appv4.database.model.KomikSuggest

/**
 * All fields except success are nullable, so readers must check each one.
 */
@Parcelize
data class DetailKomikResponse(
    val success: Boolean,
    val title_parent: String?,
    val backdrop: String?,
    val komik: KomikSpesific?,
    val informasi: Information?,
    val idseries: Int?,
    val chapter: List<Chapter>?,
    val rekomendasi: List<KomikSuggest>?
) : Parcelable

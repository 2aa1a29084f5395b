package org.selsaro.appv4.ui.home

import org.selsaro.appv4.database.model.HomeCategory
import org.selsaro.appv4.database.model.HomeGenre
import org.selsaro.appv4.database.model.HomeHotUpdate
import org.selsaro.appv4.database.model.HomeRekomendasi
import org.selsaro.appv4.database.model.HomeStatus
import org.selsaro.appv4.database.model.HomeTrending
import org.selsaro.appv4.database.model.HomeUpdate

/**
 * The home feed, one section per field.
 */
data class HomeResponse(
    val success: Boolean,
    val message: String?,
    val trending: HomeTrending?,
    val hot_baru: HomeHotUpdate?,
    val crazy: HomeUpdate?,
    val kategori: HomeCategory?,
    val projek: HomeUpdate?,
    val terbaru: HomeHotUpdate?,
    val genre: HomeGenre?,
    val status: HomeStatus?,
    val rekomendasi: HomeRekomendasi?
)

package org.selsaro.appv4.ui.home

import org.selsaro.appv4.database.model.KonfigData

/**
 * The main config: extraText is the encrypted AdPremiumInfo JSON.
 */
data class MainResponse(
    val status: Boolean,
    val message: String?,
    val konfig: KonfigData?,
    val total_notifikasi: Int?,
    val extraText: String?
)

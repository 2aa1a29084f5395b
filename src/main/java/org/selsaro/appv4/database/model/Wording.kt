/*
 * Carries optional text values and a campaign list, all null by default.
 */
package org.selsaro.appv4.database.model

data class Wording(
    val timestamp: String? = null,
    val pusat_informasi_chapter: String? = null,
    val premium_banner_title: String? = null,
    val premium_banner_desc: String? = null,
    val premium_banner_image: String? = null,
    val premium_container_title: String? = null,
    val premium_container_desc: String? = null,
    val feedback_link: String? = null,
    val main_campaign_list: List<MainCampaign>? = null,
    val host_cover_local: String? = null
){}

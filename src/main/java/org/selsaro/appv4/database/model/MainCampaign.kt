/*
 * Immutable record of optional campaign text, image and action fields, each defaulting to null.
 */
package org.selsaro.appv4.database.model

data class MainCampaign(
    val title: String? = null,
    val message: String? = null,
    val background_image: String? = null,
    val action_type: String? = null,
    val action_text: String? = null,
    val action_link: String? = null,
){
    /**
     * Compile-time string constants, reachable without an instance.
     */
    companion object{
        const val TYPE_SERIES = "series"
        const val TYPE_INNER_SITE = "webview"
        const val TYPE_OUTER_SITE = "browser"
    }
}

/*
 * The root object Gson builds from the licenses asset: an intro text plus two lists of entries.
 */
package org.selsaro.appv4.ui.profile.thirdparty

data class SelsaroLicences(
        val main_info: String,
        val title_licenses: List<TitleLicense>,
        val licenses: List<DataLicense>
)

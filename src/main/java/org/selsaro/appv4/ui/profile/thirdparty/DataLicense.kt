/*
 * A name paired with a license string, filled by Gson as one entry of the licenses list.
 */
package org.selsaro.appv4.ui.profile.thirdparty

data class DataLicense(
        val name: String,
        val license: String
)

/*
 * One entry in the title list; attribution and license are nullable, so the JSON may leave them
 * out.
 */
package org.selsaro.appv4.ui.profile.thirdparty

data class TitleLicense(
        val product: String,
        val reference: String,
        val attribution: String?,
        val license: String?
)

/*
 * Pairs the current version string with the list of release entries.
 */
package org.selsaro.appv4.ui.profile.releasenotes

data class SelsaroReleaseNotes(
    val current_version: String,
    val releases: List<DataReleaseNotes>
)

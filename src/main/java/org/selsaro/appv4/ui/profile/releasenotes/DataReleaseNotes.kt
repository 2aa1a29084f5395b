/*
 * Holds one release's version, its target and minimum API levels with their names, and its note.
 */
package org.selsaro.appv4.ui.profile.releasenotes

data class DataReleaseNotes(
    val app_version: String,
    val app_target_api: Int,
    val app_target_name:String,
    val app_min_api:Int,
    val app_min_name:String,
    val note: String
)

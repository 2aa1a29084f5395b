/*
 * Holds boolean flags for tooltips and "new" markers, each false unless set.
 */
package org.selsaro.appv4.database.model

data class TooltipData(
    val favorite_tip: Boolean = false,
    val history_tip: Boolean = false,
    val download_tip: Boolean = false,
    val spoiler_tip: Boolean = false,
    val premium_new: Boolean = false,
    val settings_new: Boolean = false,
    val backup_google_drive_new: Boolean = false,
    val restore_google_drive_new: Boolean = false
)

/*
 * Wraps a mutable list of UpcomicData entries.
 */
package org.selsaro.appv4.ui.rakbuku.favorit

data class Upcomics(
    val data: MutableList<UpcomicData>,
)

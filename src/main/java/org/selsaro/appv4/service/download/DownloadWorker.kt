/*
 * Holds a download ID and whether its job was marked running.
 */
package org.selsaro.appv4.service.download

data class DownloadWorker (
    val downloadId : Long,
    var isRunning : Boolean = false
)

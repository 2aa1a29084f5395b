/*
 * A mutable record of a page number, a done flag and an ended count, starting from zero and false.
 */
package org.selsaro.appv4.database.model

data class AdState(
    var page: Int = 0,
    var done: Boolean = false,
    var ended: Int = 0)

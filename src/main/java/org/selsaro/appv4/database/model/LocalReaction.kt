/*
 * Immutable record pairing a series identifier and a chapter identifier with an action string.
 */
package org.selsaro.appv4.database.model

data class LocalReaction (
    val idseries: String,
    val idchapter: String,
    val action: String,
)

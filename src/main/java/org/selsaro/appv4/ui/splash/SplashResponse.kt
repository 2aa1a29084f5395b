/*
 * Parsed wording reply: success flag, server message, and the Wording payload.
 */
package org.selsaro.appv4.ui.splash

import org.selsaro.appv4.database.model.Wording

data class SplashResponse(val status: Boolean,
                          val message: String,
                          val data: Wording)

/*
 * Holds the contract by which a host supplies the member id.
 */
package org.selsaro.appv4.ui.profile.komentarsaya

class KomentarSayaView {

    interface TabListener {

        fun getMemberId(): Int

    }

}

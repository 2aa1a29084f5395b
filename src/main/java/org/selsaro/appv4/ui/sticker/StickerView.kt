/*
 * Groups the contracts between the sticker screen and its presenter, which calls MainView back as
 * a load starts, succeeds or fails.
 */
package org.selsaro.appv4.ui.sticker

class StickerView {
    interface MainView{
        fun onStartGetSticker()
        fun onStopGetSticker()
        fun onAllStickerLoaded(response: StickerResponse)
        fun onFailedGetSticker(message: String? = null)
        fun onStickerLoaded()
    }
    interface MainPresenter{
        fun getAllSticker()
        fun getSticker()
    }
}

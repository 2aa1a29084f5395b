package org.selsaro.appv4.ui.detail.komentar

import android.view.View
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_detail_komentar.*
import org.selsaro.appv4.ui.sticker.StickerData

/**
 * A tap on a sticker of the pack stickerData: the sticker is attached to the next reply, shown in
 * the preview above the input, and the sticker popup (holding frameSticker) closes.
 */
class StickerClickAction(
    stickerData: StickerData,
    private val activity: DetailKomentarActivity,
    frameSticker: FrameLayout?
) : (String) -> Unit {

    override fun invoke(sticker: String) {
        activity.apply {
            ll_text_sticker.visibility = View.VISIBLE
            Glide.with(this).load(sticker).into(iv_sticker)
            popupSticker?.dismiss()
            textSticker = sticker
        }
    }
}

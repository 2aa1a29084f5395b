/*
 * Sticker group with an optional list of sticker strings, made Parcelable so it can travel in a
 * Bundle or Intent. The framework finds the companion CREATOR to rebuild instances, and
 * writeToParcel and createFromParcel must handle the fields in the same order: id, title, logo,
 * special, list.
 */
package org.selsaro.appv4.ui.sticker

import android.os.Parcel
import android.os.Parcelable

data class StickerData(
    val id: Int,
    val title: String,
    val logo: String?,
    val special: String?,
    val sticker: List<String>?
): Parcelable{
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StickerData> = Creator()
    }

    class Creator : Parcelable.Creator<StickerData> {
        override fun createFromParcel(parcel: Parcel): StickerData {
            return StickerData(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<StickerData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(logo)
        parcel.writeString(special)
        parcel.writeStringList(sticker)
    }
}

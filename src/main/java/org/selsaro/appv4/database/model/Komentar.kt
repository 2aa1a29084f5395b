/*
 * Holds one comment record and lets it pass through an Android Parcel. writeToParcel writes the
 * fields in constructor order, and Creator.createFromParcel reads them back in that same order to
 * rebuild the object. Each nullable Int is written as a 1/0 presence flag, followed by the value
 * only when it is present, so the writer and reader must stay in lockstep.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class Komentar(
    val total_action: Int,
    val total_reply: Int,
    val id: Int,
    val member_id: Int,
    val idseries: Int,
    val idchapter: Int? = null,
    val link: String?,
    val reader_link: String? = null,
    val title: String? = null,
    val text: String? = null,
    val active: Int? = null,
    val member_name: String? = null,
    val member_img: String? = null,
    val member_img_color: String? = null,
    val liked: Int? = null,
    val active_as: Int? = null,
    val show_update: String? = null,
    val sticker: String? = null
) : Parcelable {
    val isLiked: Boolean
        get() {
            // A null liked counts as 0, so only a positive value reads as liked: liked = 2 gives
            // true, while null or 0 gives false.
            val _liked = liked ?: 0
            return _liked > 0
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(total_action)
        parcel.writeInt(total_reply)
        parcel.writeInt(id)
        parcel.writeInt(member_id)
        parcel.writeInt(idseries)
        // The reader takes any non-zero flag as present and only then reads the value, so writing
        // the value without its flag would shift every later read.
        if (idchapter != null) {
            parcel.writeInt(1)
            parcel.writeInt(idchapter)
        } else {
            parcel.writeInt(0)
        }
        // writeString accepts null and readString returns it, so the String fields need no
        // presence flag.
        parcel.writeString(link)
        parcel.writeString(reader_link)
        parcel.writeString(title)
        parcel.writeString(text)
        if (active != null) {
            parcel.writeInt(1)
            parcel.writeInt(active)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(member_name)
        parcel.writeString(member_img)
        parcel.writeString(member_img_color)
        if (liked != null) {
            parcel.writeInt(1)
            parcel.writeInt(liked)
        } else {
            parcel.writeInt(0)
        }
        if (active_as != null) {
            parcel.writeInt(1)
            parcel.writeInt(active_as)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(show_update)
        parcel.writeString(sticker)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<Komentar> {
        override fun createFromParcel(parcel: Parcel): Komentar {
            // Arguments are positional and follow writeToParcel exactly, so a new field must go
            // into the constructor, the writer and this reader at the same position.
            return Komentar(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Komentar?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds one reply-list result and makes it Parcelable: a status, a message, an optional total,
 * prev and next page values, the replies and an optional owning comment. writeToParcel and the
 * Parcel constructor must handle the fields in exactly the same order. The nullable Int, the list
 * and the Komentar each get a 1 or 0 presence flag first, while prev and next rely on Parcel
 * storing null strings itself.
 */
package org.selsaro.appv4.ui.detail.komentar

import android.os.Parcel
import android.os.Parcelable
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.database.model.Reply

data class ReplyResponse(
    val status: Boolean,
    val message: String,
    val total_reply: Int?,
    val prev: String?,
    val next: String?,
    val data: List<Reply>?,
    val komentar: Komentar? = null,
): Parcelable {
    /**
     * message is read with !!, so a parcel holding a null string at that position throws
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readString()!!,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        // replies are written back to back after their count, without per-item markers
        if (parcel.readInt() != 0) List(parcel.readInt()) { Reply.CREATOR.createFromParcel(parcel) as Reply } else null,
        if (parcel.readInt() != 0) Komentar.CREATOR.createFromParcel(parcel) as Komentar else null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeString(message)
        if (total_reply != null) {
            parcel.writeInt(1)
            parcel.writeInt(total_reply)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(prev)
        parcel.writeString(next)
        // For two replies this writes 1, then 2, then each reply's own fields in turn; a null list
        // writes only 0.
        if (data != null) {
            parcel.writeInt(1)
            parcel.writeInt(data.size)
            data.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (komentar != null) {
            parcel.writeInt(1)
            komentar.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReplyResponse> {
        override fun createFromParcel(parcel: Parcel): ReplyResponse {
            return ReplyResponse(parcel)
        }

        override fun newArray(size: Int): Array<ReplyResponse?> {
            return arrayOfNulls(size)
        }
    }
}

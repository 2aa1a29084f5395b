/*
 * Holds a status flag, a message and an optional Reply and Komentar, and writes itself to a Parcel
 * by hand so it can be carried between Android components.
 */
package org.selsaro.appv4.ui.detail.komentar

import android.os.Parcel
import android.os.Parcelable
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.database.model.Reply

data class AddReplyResponse(
    val status: Boolean,
    val message: String,
    val data: Reply?,
    val komentar: Komentar?
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them: status as an int where nonzero
     * means true, then message, then each object behind its presence flag. Changing one side
     * without the other misreads the parcel.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readString()!!,
        if (parcel.readInt() != 0) Reply.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) {
            Komentar.CREATOR.createFromParcel(
                parcel
            )
        } else {
            null
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeString(message)
        // Each nullable field is preceded by a presence flag
        if (data != null) {
            parcel.writeInt(1)
            data.writeToParcel(parcel, 0)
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

    /**
     * Naming the companion CREATOR gives the static CREATOR field Android looks up when rebuilding
     * a Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<AddReplyResponse> {
        override fun createFromParcel(parcel: Parcel): AddReplyResponse {
            return AddReplyResponse(parcel)
        }

        override fun newArray(size: Int): Array<AddReplyResponse?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds a favorites API result (status, message and optional list) and makes it Parcelable by
 * hand.
 */
package org.selsaro.appv4.ui.rakbuku.favorit

import android.os.Parcel
import android.os.Parcelable
import org.selsaro.appv4.database.model.Favorit

data class FavoritResponse(
    val status: Boolean,
    val message: String,
    val data: List<Favorit>?
) : Parcelable {
    /**
     * Reads in the exact order writeToParcel writes: status as an int, the message, a presence
     * flag, then a count and that many Favorit entries.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readString()!!,
        if (parcel.readInt() != 0){

            val list = mutableListOf<Favorit>()
            for (i in 0 until parcel.readInt()) {
                list.add(Favorit.CREATOR.createFromParcel(parcel) as Favorit)
            }
            list
        } else {
            null
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeString(message)
        // For example, two items are written as 1, 2 and then each Favorit. A null list is written
        // as a single 0, which reads back as null.
        if (data != null) {
            parcel.writeInt(1)
            parcel.writeInt(data.size)
            for (favorit in data) {
                favorit.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FavoritResponse> {
        override fun createFromParcel(parcel: Parcel): FavoritResponse {
            return FavoritResponse(parcel)
        }

        override fun newArray(size: Int): Array<FavoritResponse?> {
            return arrayOfNulls(size)
        }
    }

}

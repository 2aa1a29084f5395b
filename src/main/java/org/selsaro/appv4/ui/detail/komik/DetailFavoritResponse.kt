/*
 * Holds the result of a favorite request, a status, a message and an optional Favorit, and makes
 * it Parcelable, with the writer and the Parcel constructor sharing one field order.
 */
package org.selsaro.appv4.ui.detail.komik

import android.os.Parcel
import android.os.Parcelable
import org.selsaro.appv4.database.model.Favorit

data class DetailFavoritResponse(
    val status: Boolean,
    val message: String,
    val data: Favorit?
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readString()!!,
        if (parcel.readInt() != 0) Favorit.CREATOR.createFromParcel(parcel) as Favorit else null
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeString(message)
        // Favorit writes its own fields after the 1 flag, so that layout must match what
        // Favorit.CREATOR reads back in the constructor.
        if (data != null) {
            parcel.writeInt(1)
            data.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DetailFavoritResponse> {
        override fun createFromParcel(parcel: Parcel): DetailFavoritResponse {
            return DetailFavoritResponse(parcel)
        }

        override fun newArray(size: Int): Array<DetailFavoritResponse?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Carries four nullable strings and a nullable Int id through a Parcel. writeToParcel and the
 * Parcel constructor step through the fields in the same order. The id is written as a presence
 * flag followed by its value, so a null id survives the round trip.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class Chapter(
    val judul: String?,
    val idchapter: Int?,
    val reader_link: String?,
    val tanggal: String?,
    val download: String?) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(judul)
        // presence flag, followed by the value when present
        if (idchapter != null) {
            parcel.writeInt(1)
            parcel.writeInt(idchapter)
        } else {
            parcel.writeInt(0)
        }
        // The remaining strings follow the one or two Ints written for the id, so the reader has
        // to consume exactly that many Ints to stay aligned.
        parcel.writeString(reader_link)
        parcel.writeString(tanggal)
        parcel.writeString(download)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Chapter> {
        override fun createFromParcel(parcel: Parcel): Chapter {
            return Chapter(parcel)
        }

        override fun newArray(size: Int): Array<Chapter?> {
            return arrayOfNulls(size)
        }
    }
}

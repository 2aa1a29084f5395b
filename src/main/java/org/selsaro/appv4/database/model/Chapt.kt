/*
 * Pairs a text with a reader link and carries both through a Parcel as nullable strings.
 * writeToParcel and the Parcel constructor handle the two strings in the same order, so swapping
 * them in only one place would swap the fields on the receiving side.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class Chapt(
    val text: String?,
    val reader_link: String?) : Parcelable {
    /**
     * A field written as null is read back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(reader_link)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Chapt> {
        override fun createFromParcel(parcel: Parcel): Chapt {
            return Chapt(parcel)
        }

        override fun newArray(size: Int): Array<Chapt?> {
            return arrayOfNulls(size)
        }
    }
}

package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A favourite as the server keeps it: id is the server's favourite id, member_id the owner. Gson
 * sends it as the add-favourite body and reads it from the favourite lists.
 */
data class Favorit(
    val id: Int? = null,
    val member_id: Int? = null,
    val idseries: Int? = null,
    val link: String? = null,
    val name: String? = null,
    val img: String? = null,
    val tipe_genre: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(member_id)
        parcel.writeValue(idseries)
        parcel.writeString(link)
        parcel.writeString(name)
        parcel.writeString(img)
        parcel.writeString(tipe_genre)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Favorit> {
        override fun createFromParcel(parcel: Parcel): Favorit {
            return Favorit(parcel)
        }

        override fun newArray(size: Int): Array<Favorit?> {
            return arrayOfNulls(size)
        }
    }
}

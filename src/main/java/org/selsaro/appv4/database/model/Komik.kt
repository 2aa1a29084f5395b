/*
 * Holds one comic listing entry and makes it Parcelable so it can pass through an Android Parcel.
 * All ten fields are nullable Strings. writeToParcel writes them in constructor order, and
 * Creator.createFromParcel reads ten strings back by position.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Data class Komik, dipergunakan untuk menyimpan data komik.
 */
data class Komik(
    val name: String?,
    val subname: String?,
    val img: String?,
    val tipe_genre: String?,
    val upd: String?,
    val chapter_text: String?,
    val chapter_reader_link: String?,
    val label: String?,
    val hot_total: String?,
    val link: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nulls pass through writeString unchanged, so no presence flags are needed here.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(subname)
        parcel.writeString(img)

        parcel.writeString(tipe_genre)
        parcel.writeString(upd)

        parcel.writeString(chapter_text)
        parcel.writeString(chapter_reader_link)

        parcel.writeString(label)
        parcel.writeString(hot_total)

        parcel.writeString(link)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<Komik> {
        override fun createFromParcel(parcel: Parcel): Komik {
            // Each readString matches one write, in order, so a field reordered or added on one
            // side only would land its value in the wrong property.
            return Komik(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * The array holds size nulls, matching the nullable element type.
         */
        override fun newArray(size: Int): Array<Komik?> {
            return arrayOfNulls(size)
        }
    }
}

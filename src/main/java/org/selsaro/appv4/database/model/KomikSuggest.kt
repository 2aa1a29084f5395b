/*
 * Holds one comic suggestion entry made of eight nullable strings and makes it Parcelable so it
 * can be passed between Android components. The entry is flattened and rebuilt as a plain sequence
 * of strings, with no nested data or presence flags.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class KomikSuggest(
        val name: String?,
        val img: String?,
        val tipe_genre: String?,
        val link: String?,
        val desc: String?,
        val rate_age: String?,
        val label: String?,
        val hot_total: String?
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each string is written in declaration order. writeString also records null, so an absent
     * field is read back as null rather than as an empty string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(img)
        parcel.writeString(tipe_genre)
        parcel.writeString(link)
        parcel.writeString(desc)
        parcel.writeString(rate_age)
        parcel.writeString(label)
        parcel.writeString(hot_total)
    }

    class Creator: Parcelable.Creator<KomikSuggest> {
        override fun createFromParcel(parcel: Parcel): KomikSuggest {
            // Arguments are read by position, so their order must match writeToParcel exactly.
            // Otherwise values land silently in the wrong fields, because every field is a String.
            return KomikSuggest(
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

        override fun newArray(size: Int): Array<KomikSuggest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR = Creator()
    }
}

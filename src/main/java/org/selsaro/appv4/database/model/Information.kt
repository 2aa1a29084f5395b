/*
 * Carries four nullable strings and makes them Parcelable for passing between Android components;
 * Android rebuilds instances through the static CREATOR field, which @JvmField exposes.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class Information(
        val Komikus: String?,
        val Status: String?,
        val Skor: String?,
        val viewer: String?)
    : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.Komikus)
        parcel.writeString(this.Status)
        parcel.writeString(this.Skor)
        parcel.writeString(this.viewer)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator: Parcelable.Creator<Information> {
        override fun newArray(size: Int) = arrayOfNulls<Information>(size)

        /**
         * Reads the four strings in the order writeToParcel writes them, so reordering either side
         * silently swaps fields.
         */
        override fun createFromParcel(parcel: Parcel) = Information(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )
    }

    companion object {
        @JvmField val CREATOR = Creator()
    }
}

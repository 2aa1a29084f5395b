/*
 * Holds app configuration values and flattens them into a Parcel. These values are the splash
 * image, version name and code, update message and link, two integer flags, info text and two
 * timestamps. Strings are written directly, while each nullable Int is preceded by a presence
 * marker. createFromParcel reads the same sequence back in the same order.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class KonfigData(
    val splash_image: String?,
    val app_version: String?,
    val app_version_code: Int?,
    val app_version_message: String?,
    val app_uri: String?,
    val force_update: Int?,
    val open_premium: Int?,
    val informasi: String?,
    val strings_timestamp: String?,
    val sticker_timestamp: String?
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(splash_image)
        parcel.writeString(app_version)
        // Parcel has no nullable Int, so a 1 followed by the value is written, or a lone 0. For
        // example, app_version_code = 3 becomes 1, 3 and null becomes 0.
        if (app_version_code != null){
            parcel.writeInt(1)
            parcel.writeInt(app_version_code)
        } else
            parcel.writeInt(0)
        parcel.writeString(app_version_message)
        parcel.writeString(app_uri)
        if (force_update != null){
            parcel.writeInt(1)
            parcel.writeInt(force_update)
        } else
            parcel.writeInt(0)
        if (open_premium != null){
            parcel.writeInt(1)
            parcel.writeInt(open_premium)
        } else
            parcel.writeInt(0)
        parcel.writeString(informasi)
        parcel.writeString(strings_timestamp)
        parcel.writeString(sticker_timestamp)
    }

    class Creator: Parcelable.Creator<KonfigData> {
        override fun createFromParcel(parcel: Parcel): KonfigData {
            // Arguments evaluate left to right, so each marker is read before its value. A 0
            // marker skips the value read entirely, which keeps the later fields aligned.
            return KonfigData(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<KonfigData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR = Creator()
    }
}

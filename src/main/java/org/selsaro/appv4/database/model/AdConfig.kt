/*
 * Holds lists of ad unit strings for several ad formats plus a repeat count, and carries them
 * across Android components as a Parcelable. writeToParcel writes the fields in declared order and
 * the Parcel constructor reads them back in exactly that order, so a field added to one must go in
 * the same position in the other. The default of 3 and the empty lists apply only when an object
 * is built in code; a null written into a parcel is read back as null, not as the default.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class AdConfig(
    val ads_chapter_repeat: Int? = 3,
    val banner: List<String>? = emptyList(),
    val banner_medium: List<String>? = emptyList(),
    val interstitial: List<String>? = emptyList(),
    val native: List<String>? = emptyList(),
    val native_static: List<String>? = emptyList(),
    val native_banner: List<String>? = emptyList(),
    val rewarded_video: List<String>? = emptyList()
) : Parcelable {
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // presence flag, followed by the value when present
        if (ads_chapter_repeat != null) {
            parcel.writeInt(1)
            parcel.writeInt(ads_chapter_repeat)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeStringList(banner)
        parcel.writeStringList(banner_medium)
        parcel.writeStringList(interstitial)
        parcel.writeStringList(native)
        parcel.writeStringList(native_static)
        parcel.writeStringList(native_banner)
        parcel.writeStringList(rewarded_video)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires for rebuilding instances.
     */
    companion object CREATOR : Parcelable.Creator<AdConfig> {
        override fun createFromParcel(parcel: Parcel): AdConfig {
            return AdConfig(parcel)

        }

        override fun newArray(size: Int): Array<AdConfig?> {
            return arrayOfNulls(size)
        }
    }

}

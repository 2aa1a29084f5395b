/*
 * Holds a chapter text with a page position and a page count, all as vars so they can be changed
 * in place. The three values are parcelled in a fixed order: string, then Int, then Int.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class ChapterRead(
    var chapterText: String,
    var pagePosition: Int,
    var pageCount: Int
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(chapterText)
        parcel.writeInt(pagePosition)
        parcel.writeInt(pageCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterRead> {
        override fun createFromParcel(parcel: Parcel): ChapterRead {
            return ChapterRead(parcel)
        }

        override fun newArray(size: Int): Array<ChapterRead?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Wraps a list of ChapterRead so the whole list can be parcelled as one object. Each item is
 * written inline through its own writeToParcel and read back through ChapterRead.CREATOR, so the
 * count written first has to match the number of items that follow.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class ChapterReadData(
    val data: List<ChapterRead>
) : Parcelable {
    // count, followed by each item written without a null marker
    constructor(parcel: Parcel) : this(parcel.readInt().let { size ->
        ArrayList<ChapterRead>(size).apply {
            // Each createFromParcel call consumes one string and two Ints. A list of 2 is read as
            // the count 2, then two string-Int-Int groups; a count of 0 gives an empty list.
            repeat(size) { add(ChapterRead.CREATOR.createFromParcel(parcel)) }
        }
    }) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(data.size)
        for (read in data) {
            // Each item is written with flags 0, whatever flags the caller passed in.
            read.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterReadData> {
        override fun createFromParcel(parcel: Parcel): ChapterReadData {
            return ChapterReadData(parcel)
        }

        override fun newArray(size: Int): Array<ChapterReadData?> {
            return arrayOfNulls(size)
        }
    }

}

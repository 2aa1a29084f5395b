package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The library filter options of the home feed; each TextPoint's name is the query value of the
 * library URL and its title the label.
 */
data class HomeCategory(
    var category_name: MutableList<TextPoint>?,
    var orderby: MutableList<TextPoint>?,
    var genre: MutableList<TextPoint>?,
    var status: MutableList<TextPoint>?
) : Parcelable {

    /**
     * Puts an option with an empty name, "any", first in each list that lacks one, so a filter
     * can be cleared again.
     */
    fun setupDefaultOption() {
        category_name = withDefault(category_name)
        orderby = withDefault(orderby)
        genre = withDefault(genre)
        status = withDefault(status)
    }

    private fun withDefault(options: MutableList<TextPoint>?): MutableList<TextPoint> {
        val list = options?.toMutableList() ?: mutableListOf()
        if (list.none { it.name.isNullOrEmpty() }) list.add(0, TextPoint("", "Semua"))
        return list
    }

    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(TextPoint.CREATOR),
        parcel.createTypedArrayList(TextPoint.CREATOR),
        parcel.createTypedArrayList(TextPoint.CREATOR),
        parcel.createTypedArrayList(TextPoint.CREATOR))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(category_name)
        parcel.writeTypedList(orderby)
        parcel.writeTypedList(genre)
        parcel.writeTypedList(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HomeCategory> {
        override fun createFromParcel(parcel: Parcel): HomeCategory {
            return HomeCategory(parcel)
        }

        override fun newArray(size: Int): Array<HomeCategory?> {
            return arrayOfNulls(size)
        }
    }
}

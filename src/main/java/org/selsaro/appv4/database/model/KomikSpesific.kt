/*
 * Carries one comic's detail record across Android components by flattening it into a Parcel.
 * writeToParcel emits the fields in a fixed order, and Creator.createFromParcel reads them back in
 * that same order, so adding or reordering a field means changing both methods together. The
 * nested Genre and Chapt lists are written one element at a time through each element's
 * writeToParcel and rebuilt through the matching CREATOR.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class KomikSpesific(
        val name: String?,
        val subname: String?,
        val img: String?,
        val rate: String?,
        val tipe: String?,
        val genre: String?,
        val desc: String?,
        val sinopsis: String?,
        val genres: List<Genre>?,
        val preview: List<String>?,
        val chapter: List<Chapt>?
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(subname)
        parcel.writeString(img)
        parcel.writeString(rate)
        parcel.writeString(tipe)
        parcel.writeString(genre)
        parcel.writeString(desc)
        parcel.writeString(sinopsis)
        // A leading 1 or 0 records whether the list exists, so null and empty both survive the
        // round trip. Two genres write 1, 2, then two records. An empty list writes 1, 0. Null
        // writes only 0.
        if (genres != null){
            parcel.writeInt(1)
            parcel.writeInt(genres.size)
            for (genreItem in genres)
                genreItem.writeToParcel(parcel, 0)
        } else
            parcel.writeInt(0)
        // The string list carries its own null marker, so no presence flag is written before it.
        parcel.writeStringList(preview)
        if (chapter != null){
            parcel.writeInt(1)
            parcel.writeInt(chapter.size)
            for (chapterItem in chapter)
                chapterItem.writeToParcel(parcel, 0)
        } else
            parcel.writeInt(0)
    }

    class Creator: Parcelable.Creator<KomikSpesific>{
        override fun createFromParcel(parcel: Parcel): KomikSpesific {
            val name = parcel.readString()
            val subname = parcel.readString()
            val img = parcel.readString()
            val rate = parcel.readString()
            val tipe = parcel.readString()
            val genre = parcel.readString()
            val desc = parcel.readString()
            val sinopsis = parcel.readString()
            val genres = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val list = ArrayList<Genre>(size)
                // The countdown from size to 1 only repeats the read size times, since the loop
                // variable is unused. Items are still appended in the order they were written.
                for (i in size downTo 1){
                    val item = Genre.CREATOR.createFromParcel(parcel)
                    list.add(item)
                }
                list
            } else null
            val preview = parcel.createStringArrayList()
            val chapt = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val list = ArrayList<Chapt>(size)
                for (i in size downTo 1) {
                    val item = Chapt.CREATOR.createFromParcel(parcel)
                    list.add(item)
                }
                list
            } else null
            return KomikSpesific(
                    name, subname, img, rate, tipe, genre, desc, sinopsis, genres, preview, chapt
            )
        }

        override fun newArray(size: Int): Array<KomikSpesific?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * The Android parcel framework looks up this static field to rebuild instances.
         */
        @JvmField val CREATOR = Creator()
    }
}

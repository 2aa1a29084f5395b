/*
 * A Room entity for one favourite series, which can also be passed between Android components as a
 * Parcelable. Its column names live as constants in the companion, so the table definition and the
 * DAO queries share the same strings. writeToParcel and CREATOR must walk the seven fields in the
 * same order and format.
 */
package org.selsaro.appv4.database.favorit

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per non-null idseries. SQLite still allows many rows
 * whose idseries is NULL.
 */
@Entity(
        tableName = FavoritData.TABLE_NAME,
        indices = arrayOf(Index(value = [FavoritData.IDSERIES], unique = true))
)
data class FavoritData(
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = ID)
        var id: Int? = null,

        @ColumnInfo(name = FAVORIT_ID)
        var favoritId: Int? = null,

        @ColumnInfo(name = IDSERIES)
        var idseries: Int? = null,

        @ColumnInfo(name = LINK)
        var link: String? = null,

        @ColumnInfo(name = NAME)
        var name: String? = null,

        @ColumnInfo(name = IMG)
        var img: String? = null,

        @ColumnInfo(name = TIPE_GENRE)
        var tipeGenre: String? = null,
) : Parcelable {

        // Each nullable Int is written as a presence flag followed by its value. For example, id =
        // 5 becomes 1, 5 and a null id becomes just 0, so the reader knows whether to read a
        // second int.
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                if(id != null) {
                        parcel.writeInt(1)
                        parcel.writeInt(id!!)
                } else {
                        parcel.writeInt(0)
                }
                if(favoritId != null) {
                        parcel.writeInt(1)
                        parcel.writeInt(favoritId!!)
                } else {
                        parcel.writeInt(0)
                }
                if(idseries != null) {
                        parcel.writeInt(1)
                        parcel.writeInt(idseries!!)
                } else {
                        parcel.writeInt(0)
                }
                // writeString accepts null, so the four strings need no flag.
                parcel.writeString(link)
                parcel.writeString(name)
                parcel.writeString(img)
                parcel.writeString(tipeGenre)
        }

        // No file descriptors are written, so there are no special contents to report.
        override fun describeContents(): Int {
                return 0
        }

        companion object {

                const val TABLE_NAME = "favorit"

                const val ID = "id"

                const val FAVORIT_ID = "favorit_id"

                const val IDSERIES = "idseries"

                const val LINK = "link"

                const val NAME = "name"

                const val IMG = "img"

                const val TIPE_GENRE = "tipe_genre"

                @JvmField
                val CREATOR = object : Parcelable.Creator<FavoritData> {
                        // For each Int, the flag is read and only a non-zero flag triggers reading
                        // the value; otherwise null is passed. The reads are evaluated in argument
                        // order, which must match the writes.
                        override fun createFromParcel(parcel: Parcel): FavoritData {
                                return FavoritData(
                                        parcel.readInt().takeIf {
                                                it!=0}?.let { parcel.readInt() },
                                        parcel.readInt().takeIf {
                                                it!=0}?.let { parcel.readInt() },
                                        parcel.readInt().takeIf {
                                                it!=0}?.let { parcel.readInt() },
                                        parcel.readString(),
                                        parcel.readString(),
                                        parcel.readString(),
                                        parcel.readString(),
                                )
                        }

                        override fun newArray(size: Int): Array<FavoritData?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}

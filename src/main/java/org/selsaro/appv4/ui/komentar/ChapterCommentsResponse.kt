/*
 * Carries a chapter's comment list with its totals, reaction labels and prev/next values, and
 * converts it to and from a Parcel. writeToParcel and createFromParcel share one fixed field
 * order, so adding, removing or reordering a field must change both together, or later fields will
 * be misread.
 */
package org.selsaro.appv4.ui.komentar

import android.os.Parcel
import android.os.Parcelable
import org.selsaro.appv4.database.model.Komentar

data class ChapterCommentsResponse
(
    val status: Boolean,
    val message: String,
    val total_komentar : Int?,
    val total_komik_action : Int?,
    val komik_liked : Int?,
    val komik_action : String?,
    val action_like : String?,
    val action_love : String?,
    val action_haha : String?,
    val action_wow : String?,
    val action_sad : String?,
    val action_angry : String?,
    val prev : String?,
    val next : String?,
    val data: List<Komentar>?): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeString(message)
        // Each nullable Int is preceded by a presence flag because writeInt has no null form; a
        // null writes just 0.
        parcel.writeInt(if (total_komentar != null) 1 else 0)
        total_komentar?.let { parcel.writeInt(it) }
        parcel.writeInt(if (total_komik_action != null) 1 else 0)
        total_komik_action?.let { parcel.writeInt(it) }
        parcel.writeInt(if (komik_liked != null) 1 else 0)
        komik_liked?.let { parcel.writeInt(it) }
        // Nullable strings need no flag because writeString records null itself and readString
        // returns it.
        parcel.writeString(komik_action)
        parcel.writeString(action_like)
        parcel.writeString(action_love)
        parcel.writeString(action_haha)
        parcel.writeString(action_wow)
        parcel.writeString(action_sad)
        parcel.writeString(action_angry)
        parcel.writeString(prev)
        parcel.writeString(next)
        // The list is stored as a presence flag, then its size, then each Komentar in order; an
        // empty list writes 1 and then 0.
        parcel.writeInt(if (data != null) 1 else 0)
        if (data != null) {
            parcel.writeInt(data.size)
            data.forEach {
                it.writeToParcel(parcel, 0)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterCommentsResponse> {
        /**
         * message is read with !! because writeToParcel writes the non-null message field at this
         * position.
         */
        override fun createFromParcel(parcel: Parcel): ChapterCommentsResponse {
            return ChapterCommentsResponse(
                parcel.readInt() != 0,
                parcel.readString()!!,
                if(parcel.readInt() != 0) parcel.readInt() else null,
                if(parcel.readInt() != 0) parcel.readInt() else null,
                if(parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() != 0) {
                    val list : MutableList<Komentar> = mutableListOf()
                    // Reads the count written before the elements; for example, size 3 runs the
                    // loop three times, each pass consuming one Komentar from the parcel.
                    var size : Int = parcel.readInt()
                    while (size !=0) {
                        list.add(Komentar.CREATOR.createFromParcel(parcel))
                        size--
                    }
                    list
                } else null
            )
        }

        override fun newArray(size: Int): Array<ChapterCommentsResponse?> {
            return arrayOfNulls(size)
        }
    }
}

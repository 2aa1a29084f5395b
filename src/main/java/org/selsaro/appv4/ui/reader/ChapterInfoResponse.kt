/*
 * Holds a chapter response (a status flag, a message, three optional counts and seven optional
 * strings) so Android can pass it between components inside a Parcel. writeToParcel flattens the
 * fields in constructor order, and CREATOR.createFromParcel reads them back in that same order, so
 * the two must always be changed together. Each nullable Int is written as an int flag (1 present,
 * 0 null) followed by the value only when present.
 */
package org.selsaro.appv4.ui.reader

import android.os.Parcel
import android.os.Parcelable

data class ChapterInfoResponse(
    val status: Boolean,
    val message: String,
    val total_komentar: Int?,
    val total_action: Int?,
    val komik_liked: Int?,
    val komik_action: String?,
    val action_like: String?,
    val action_love: String?,
    val action_haha: String?,
    val action_wow: String?,
    val action_sad: String?,
    val action_angry: String?
    ): Parcelable{

    /**
     * Writes the fields in constructor order; createFromParcel must read in exactly this order, or
     * every field after a mismatch is misread.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0) // Write status as an integer
        parcel.writeString(message)
        // A nullable Int takes one int when null and two when present: total_komentar = 5 writes 1
        // then 5, while null writes just 0.
        if (total_komentar != null) {
            parcel.writeInt(1) // Flag to indicate non-null value
            parcel.writeInt(total_komentar)
        } else {
            parcel.writeInt(0) // Flag to indicate null value
        }
        if (total_action != null) {
            parcel.writeInt(1) // Flag to indicate non-null value
            parcel.writeInt(total_action)
        } else {
            parcel.writeInt(0) // Flag to indicate null value
        }
        if (komik_liked != null) {
            parcel.writeInt(1) // Flag to indicate non-null value
            parcel.writeInt(komik_liked)
        } else {
            parcel.writeInt(0) // Flag to indicate null value
        }
        // Strings need no separate flag because Parcel.writeString records null itself and
        // readString returns it.
        parcel.writeString(komik_action)
        parcel.writeString(action_like)
        parcel.writeString(action_love)
        parcel.writeString(action_haha)
        parcel.writeString(action_wow)
        parcel.writeString(action_sad)
        parcel.writeString(action_angry)
    }

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterInfoResponse> {
        override fun createFromParcel(parcel: Parcel): ChapterInfoResponse {
            val status = parcel.readInt() != 0 // Read status as boolean
            // The !! relies on message having been written as a non-null String; a null here
            // throws.
            val message = parcel.readString()!!
            // The value int is read only when the flag is non-zero, matching the write side, which
            // skips the value for null.
            val totalKomentar = if (parcel.readInt() != 0) parcel.readInt() else null // Read nullable Int
            val totalAction = if (parcel.readInt() != 0) parcel.readInt() else null // Read nullable Int
            val komikLiked = if (parcel.readInt() != 0) parcel.readInt() else null // Read nullable Int
            val komikAction = parcel.readString()
            val actionLike = parcel.readString()
            val actionLove = parcel.readString()
            val actionHaha = parcel.readString()
            val actionWow = parcel.readString()
            val actionSad = parcel.readString()
            val actionAngry = parcel.readString()

            return ChapterInfoResponse(
                status,
                message,
                totalKomentar,
                totalAction,
                komikLiked,
                komikAction,
                actionLike,
                actionLove,
                actionHaha,
                actionWow,
                actionSad,
                actionAngry
            )
        }

        /**
         * Used by the framework to build typed arrays; every entry starts as null.
         */
        override fun newArray(size: Int): Array<ChapterInfoResponse?> {
            return arrayOfNulls(size)
        }
    }
}

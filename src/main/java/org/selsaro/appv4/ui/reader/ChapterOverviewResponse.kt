/*
 * Carries the same chapter fields as ChapterInfoResponse plus an optional list of Komentar, and
 * makes the whole set Parcelable. The private constructor reads the parcel in the exact order
 * writeToParcel writes it, and CREATOR simply calls that constructor. The list is stored as a
 * presence flag, then its size, then each Komentar packed back to back through its own
 * writeToParcel, and it is read back through Komentar.CREATOR.
 */
package org.selsaro.appv4.ui.reader

import android.os.Parcel
import android.os.Parcelable
import org.selsaro.appv4.database.model.Komentar

data class ChapterOverviewResponse(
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
    val action_angry: String?,
    val data: List<Komentar>?
): Parcelable{
    /**
     * Each nullable Int consumes a flag int and, only when that flag is non-zero, a value int, so
     * the read order here must match writeToParcel field for field.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt() != 0, // status
        parcel.readString()!!, // message
        if (parcel.readInt() != 0) parcel.readInt() else null, // total_komentar
        if (parcel.readInt() != 0) parcel.readInt() else null, // total_action
        if (parcel.readInt() != 0) parcel.readInt() else null, // komik_liked
        parcel.readString(), // komik_action
        parcel.readString(), // action_like
        parcel.readString(), // action_love
        parcel.readString(), // action_haha
        parcel.readString(), // action_wow
        parcel.readString(), // action_sad
        parcel.readString(), // action_angry
        // data: presence flag, size, then each item without per-item marker
        if (parcel.readInt() != 0) {
            // Example: a list of 3 comments is written as 1, 3, then three Komentar records; this
            // reads size 3 and parses three records back.
            val size = parcel.readInt()
            val list = ArrayList<Komentar>(size)
            repeat(size) {
                // Items are packed with no separators, so if Komentar's write and read layouts
                // differ, every following item is misread.
                list.add(Komentar.CREATOR.createFromParcel(parcel) as Komentar)
            }
            list
        } else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeString(message)
        // Uses the same flag-then-value encoding the constructor expects: one int for null, two
        // for a value.
        if (total_komentar != null) {
            parcel.writeInt(1)
            parcel.writeInt(total_komentar)
        } else {
            parcel.writeInt(0)
        }
        if (total_action != null) {
            parcel.writeInt(1)
            parcel.writeInt(total_action)
        } else {
            parcel.writeInt(0)
        }
        if (komik_liked != null) {
            parcel.writeInt(1)
            parcel.writeInt(komik_liked)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(komik_action)
        parcel.writeString(action_like)
        parcel.writeString(action_love)
        parcel.writeString(action_haha)
        parcel.writeString(action_wow)
        parcel.writeString(action_sad)
        parcel.writeString(action_angry)

        // An empty list writes 1 then 0 and reads back as an empty list rather than null, so the
        // two cases stay distinct.
        if (data != null) {
            parcel.writeInt(1)
            parcel.writeInt(data.size)
            for (komen in data) {
                // No per-item null marker is written; the List<Komentar> type keeps null items
                // out.
                komen.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterOverviewResponse> {
        override fun createFromParcel(parcel: Parcel): ChapterOverviewResponse {
            // All reading happens in the private constructor.
            return ChapterOverviewResponse(parcel)
        }

        override fun newArray(size: Int): Array<ChapterOverviewResponse?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds the result of adding a comment and moves it through a Parcel; createFromParcel must read
 * values in exactly the order writeToParcel writes them.
 */
package org.selsaro.appv4.ui.komentar

import android.os.Parcel
import android.os.Parcelable
import org.selsaro.appv4.database.model.Komentar

data class AddKomentarResponse(
    val status: Boolean,
    val message: String,
    val data: Komentar?,
    val total_komentar: Int?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeString(message)
        // Nullable fields get a leading int flag, 1 if a value follows and 0 if null.
        parcel.writeInt(if (data != null) 1 else 0)
        // Komentar writes its own fields here, and the reader restores them through
        // Komentar.CREATOR.
        data?.writeToParcel(parcel, 0)
        parcel.writeInt(if (total_komentar != null) 1 else 0)
        total_komentar?.let { parcel.writeInt(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AddKomentarResponse> {
        override fun createFromParcel(parcel: Parcel): AddKomentarResponse {
            // For example, total_komentar = 5 is read as flag 1 and then 5, while null gives flag
            // 0 and no further int.
            return AddKomentarResponse(
                parcel.readInt() !=0,
                parcel.readString()!!,
                if(parcel.readInt() != 0) Komentar.CREATOR.createFromParcel(parcel) else null,
                if(parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<AddKomentarResponse?> {
            return arrayOfNulls(size)
        }
    }
}

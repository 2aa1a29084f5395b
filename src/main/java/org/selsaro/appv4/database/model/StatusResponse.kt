/*
 * Carries a status flag and a message, stored in a parcel as an Int (1 for true, 0 for false)
 * followed by the message string.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class StatusResponse(
  val status: Boolean,
  val message: String
): Parcelable {
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(if (status) 1 else 0)
    parcel.writeString(message)
  }

  companion object CREATOR : Parcelable.Creator<StatusResponse> {
    /**
     * Any nonzero Int reads back as true. The !! throws if the message string read back is null.
     */
    override fun createFromParcel(parcel: Parcel): StatusResponse {
      return StatusResponse(
         parcel.readInt() != 0,
         parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<StatusResponse?> {
      return arrayOfNulls(size)
    }
  }
}

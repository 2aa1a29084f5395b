/*
 * Pairs a name with a title, stored in a parcel as two nullable strings. The secondary constructor
 * reads them in the order writeToParcel writes them, and CREATOR delegates to it.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class TextPoint(
  val name: String?,
  val title: String?
): Parcelable {

  /**
   * Arguments are evaluated left to right, so the first string read becomes name.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString(),
    parcel.readString())

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
    parcel.writeString(title)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<TextPoint> {
    override fun createFromParcel(parcel: Parcel): TextPoint {
      return TextPoint(parcel)
    }

    override fun newArray(size: Int): Array<TextPoint?> {
      return arrayOfNulls(size)
    }
  }
}

/*
 * Pairs a text with a link and stores both in a parcel as nullable strings, text first;
 * createFromParcel reads them back in that order.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class TextLink(
  val text: String?,
  val link: String?
) : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(text)
    parcel.writeString(link)
  }

  companion object CREATOR : Parcelable.Creator<TextLink> {
    /**
     * Both fields are strings, so reading them in the other order would silently swap text and
     * link.
     */
    override fun createFromParcel(parcel: Parcel): TextLink {

      return TextLink(
         text = parcel.readString(),
         link = parcel.readString()
      )
    }

    override fun newArray(size: Int): Array<TextLink?> {
      return arrayOfNulls(size)
    }
  }
}

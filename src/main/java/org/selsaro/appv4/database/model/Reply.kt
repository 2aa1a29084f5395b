/*
 * Holds one reply record with its member and like data, and turns it into an Android Parcel and
 * back. writeToParcel and CREATOR.createFromParcel must handle the fields in exactly the same
 * order. Each nullable Int is written as a flag Int (1 when present, 0 when null), followed by the
 * value only when it is present. Strings go through writeString and readString, which carry null
 * on their own.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class Reply(
  val total_action: Int,
  val id: Int,
  val komentar_id: Int?,
  val member_id: Int,
  val text: String?,
  val tag: String?,
  val active: Int?,
  val created_at: String?,
  val updated_at: String?,
  val member_name: String?,
  val member_img: String?,
  val member_img_color: String?,
  val liked: Int?,
  val active_as: Int? = null,
  val show_update: String?,
  val sticker: String? = null
): Parcelable {

  /**
   * Treats a null liked as 0, so this is true only for a positive count; for example, liked = 2
   * gives true, while null or 0 gives false.
   */
  val isLiked: Boolean
    get() = (liked ?: 0) > 0

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(total_action)
    parcel.writeInt(id)
    // The reader takes the flag first and reads a second Int only when the flag is nonzero.
    // Dropping either write would shift every field after this one.
    if (komentar_id != null) {
      parcel.writeInt(1)
      parcel.writeInt(komentar_id)
    } else {
      parcel.writeInt(0)
    }
    parcel.writeInt(member_id)
    parcel.writeString(text)
    parcel.writeString(tag)
    if (active != null) {
      parcel.writeInt(1)
      parcel.writeInt(active)
    } else {
      parcel.writeInt(0)
    }
    parcel.writeString(created_at)
    parcel.writeString(updated_at)
    parcel.writeString(member_name)
    parcel.writeString(member_img)
    parcel.writeString(member_img_color)
    if (liked != null) {
      parcel.writeInt(1)
      parcel.writeInt(liked)
    } else {
      parcel.writeInt(0)
    }
    if (active_as != null) {
      parcel.writeInt(1)
      parcel.writeInt(active_as)
    } else {
      parcel.writeInt(0)
    }
    parcel.writeString(show_update)
    parcel.writeString(sticker)
  }

  /**
   * Reads the fields in the same order that writeToParcel writes them. A new field needs the same
   * position in both methods.
   */
  companion object CREATOR : Parcelable.Creator<Reply> {
    override fun createFromParcel(parcel: Parcel): Reply {
      
      // Named arguments are evaluated in the order they are written, so the reads follow the
      // parcel layout top to bottom.
      return Reply(
        total_action = parcel.readInt(),
        id = parcel.readInt(),
        komentar_id = if (parcel.readInt() ==  0) null else parcel.readInt(),
        member_id = parcel.readInt(),
        text = parcel.readString(),
        tag = parcel.readString(),
        active = if (parcel.readInt() ==  0) null else parcel.readInt(),
        created_at = parcel.readString(),
        updated_at = parcel.readString(),
        member_name = parcel.readString(),
        member_img = parcel.readString(),
        member_img_color = parcel.readString(),
        liked = if (parcel.readInt() ==  0) null else parcel.readInt(),
        active_as = if (parcel.readInt() ==  0) null else parcel.readInt(),
        show_update = parcel.readString(),
        sticker = parcel.readString())
    }

    override fun newArray(size: Int): Array<Reply?> {
      return arrayOfNulls(size)
    }
  }
}

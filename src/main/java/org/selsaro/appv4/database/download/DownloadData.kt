/*
 * Stores one row of the download table and also moves between Android components as a Parcelable.
 * The state field holds one of the STATE_ codes, and isFinish and getAbsoluteState work out the
 * effective state from progress and max. DownloadDao's queries reuse the companion's column names,
 * and CREATOR reads fields back in the same order writeToParcel writes them.
 */
package org.selsaro.appv4.database.download

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = DownloadData.TABLE_NAME)
data class DownloadData (

  @PrimaryKey (autoGenerate = true)
  @ColumnInfo(name = ID)
  var id: Long=0,

  @ColumnInfo(name = LINK)
  var link: String? = null,

  @ColumnInfo(name = READER_LINK)
  var readerLink: String? = null,

  @ColumnInfo(name = NAME)
  var name: String? = null,

  @ColumnInfo(name = IMG)
  var img: String? = null,

  @ColumnInfo(name = TIPE_GENRE)
  var tipeGenre: String? = null,

  @ColumnInfo(name = CHAPTER_TEXT)
  var chapterText: String? = null,

  @ColumnInfo(name = PROGRESS)
  var progress: Int = 0,

  @ColumnInfo(name = MAX)
  var max: Int = 0,

  @ColumnInfo(name = STATE)
  var state: Int? = STATE_FINISH,

  @ColumnInfo(name = IMAGE_LIST)
  var imageList: String? = null

) : Parcelable {

  companion object {

    /**
     * The state codes are ordered integers, and DownloadDao compares them with <=, so their
     * numeric order matters.
     */
    const val STATE_FINISH = 0
    const val STATE_PAUSE = 1
    const val STATE_PARSE = 2
    const val STATE_DOING = 3
    const val STATE_WAIT = 4
    const val STATE_ERROR = 5
    const val STATE_IMGERR = 6

    const val ID = "id"
    const val LINK = "link"
    const val READER_LINK = "reader_link"
    const val NAME = "name"
    const val IMG = "img"
    const val TIPE_GENRE = "tipe_genre"
    const val CHAPTER_TEXT = "chapter_text"
    const val PROGRESS = "progress"
    const val MAX = "max"
    const val STATE = "state"
    const val IMAGE_LIST = "image_list"

    const val TABLE_NAME = "download"

    @JvmField
    val CREATOR = object : Parcelable.Creator<DownloadData> {
      override fun createFromParcel(parcel: Parcel): DownloadData {
        // The nullable state is preceded by a presence flag
        return DownloadData(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString(),
          parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(),
          if (parcel.readInt() != 0) parcel.readInt() else null, parcel.readString())
      }

      override fun newArray(size: Int): Array<DownloadData?> {
        return arrayOfNulls(size)
      }
    }
  }

  /**
   * A zero max means no total is known yet, so 0 of 0 is not finished, while progress 12 with max
   * 12 is.
   */
  fun isFinish(): Boolean {
    return max != 0 && progress == max
  }

  /**
   * Completion overrides the stored state except STATE_IMGERR. A finished row with state 3 reports
   * 0, a finished row with 6 keeps 6, and an unfinished row returns state unchanged, possibly
   * null.
   */
  fun getAbsoluteState(): Int? {
    return if (isFinish()) {
      if(state == STATE_IMGERR) state else STATE_FINISH;
    } else state
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The write order here must match the read order in CREATOR; changing a field on only one side
   * shifts every later value.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeLong(id)
    parcel.writeString(link)
    parcel.writeString(readerLink)
    parcel.writeString(name)
    parcel.writeString(img)
    parcel.writeString(tipeGenre)
    parcel.writeString(chapterText)
    parcel.writeInt(progress)
    parcel.writeInt(max)
    state?.let {
      parcel.writeInt(1)
      parcel.writeInt(it)
    } ?: parcel.writeInt(0)
    parcel.writeString(imageList)
  }
}

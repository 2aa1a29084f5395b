/*
 * Data record that can travel through a Parcel. writeToParcel writes the eight strings, then the
 * nested Chapt, then the optional up value, and Creator.createFromParcel reads them back in that
 * same order. CREATOR is the static field Android looks up to rebuild instances.
 */
package org.selsaro.appv4.database.model

import android.os.Parcel
import android.os.Parcelable

data class KomikShow(
	val name: String?,
	val link: String?,
	val img: String?,
	val desc: String?,
	val tipe_genre: String?,
	val upd: String?,
	val label: String?,
	val hot_total: String?,
	val chapter: Chapt,
	val up: Int?
) : Parcelable {
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.apply {
			writeString(name)
			writeString(link)
			writeString(img)
			writeString(desc)
			writeString(tipe_genre)
			writeString(upd)
			writeString(label)
			writeString(hot_total)
			// Chapt.CREATOR must read back exactly what this call writes, or up is read from the
			// wrong position.
			chapter.writeToParcel(dest, 0)
			// A leading 1/0 flag marks whether "up" follows
			if (up != null) {
				writeInt(1)
				writeInt(up)
			} else {
				writeInt(0)
			}
		}
	}

	class Creator : Parcelable.Creator<KomikShow> {
		override fun createFromParcel(parcel: Parcel): KomikShow {
			return KomikShow(
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				Chapt.CREATOR.createFromParcel(parcel),
				parcel.readInt().let {
					// Example: a flag of 1 followed by 7 gives up = 7, while a flag of 0 gives
					// null and reads nothing further.
					if (it != 0)
						parcel.readInt()
					else null
				}
			)
		}

		override fun newArray(size: Int): Array<KomikShow?> {
			return arrayOfNulls(size)
		}
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<KomikShow> =
				Creator()
	}
}

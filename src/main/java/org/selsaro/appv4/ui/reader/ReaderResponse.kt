/*
 * Carries one reader response and flattens it into an Android Parcel so it can be passed between
 * components. createFromParcel rebuilds the object by reading the fields back in the same order
 * that writeToParcel writes them.
 */
package org.selsaro.appv4.ui.reader

import android.os.Parcel
import android.os.Parcelable
import org.selsaro.appv4.database.model.TextLink

data class ReaderResponse(val success:Boolean,
                          val judul:String?,
                          val idseries:Int?,
                          val idchapter:Int?,
                          val tipe:String?,
                          val rate:String?,
                          val prev:TextLink?,
                          val current:TextLink?,
                          var next:TextLink?,
                          val cara_baca:String?,
                          var dataimg:List<String>?,
                          var gambar:List<String>?):Parcelable{
    /**
     * Returns 0 because no file descriptors or other special objects are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The Boolean is stored as an int, 1 or 0, and read back as true for any non-zero value.
        dest.writeInt(if(success) 1 else 0)
        dest.writeString(judul)
        // Each nullable Int or TextLink is preceded by a presence flag. For example, idseries 42
        // writes 1 then 42, while a null idseries writes only 0, so null comes back as null.
        if(idseries!=null){
            dest.writeInt(1)
            dest.writeInt(idseries)
        }else{
            dest.writeInt(0)
        }
        if(idchapter!=null){
            dest.writeInt(1)
            dest.writeInt(idchapter)
        }else{
            dest.writeInt(0)
        }
        dest.writeString(tipe)
        dest.writeString(rate)
        // Each TextLink is written inline through its own writeToParcel, so TextLink.CREATOR must
        // consume exactly what that method writes.
        if(prev!=null){
            dest.writeInt(1)
            prev?.writeToParcel(dest, 0)
        }else{
            dest.writeInt(0)
        }
        if(current!=null){
            dest.writeInt(1)
            current?.writeToParcel(dest, 0)
        }else{
            dest.writeInt(0)
        }
        if(next!=null){
            dest.writeInt(1)
            next?.writeToParcel(dest, 0)
        }else{
            dest.writeInt(0)
        }
        dest.writeString(cara_baca)
        // A null list is written as a null marker, and createStringArrayList returns null for it.
        dest.writeStringList(dataimg)
        dest.writeStringList(gambar)
    }
    companion object CREATOR : Parcelable.Creator<ReaderResponse>{
        override fun createFromParcel(source: Parcel): ReaderResponse {
            // Reads mirror the write order field by field, so reordering either side shifts every
            // later value.
            return ReaderResponse(source.readInt()!=0,
                source.readString(),
                if(source.readInt()!=0) source.readInt() else null,
                if(source.readInt()!=0) source.readInt() else null,
                source.readString(),
                source.readString(),
                if(source.readInt()!=0) TextLink.CREATOR.createFromParcel(source) else null,
                if(source.readInt()!=0) TextLink.CREATOR.createFromParcel(source) else null,
                if(source.readInt()!=0) TextLink.CREATOR.createFromParcel(source) else null,
                source.readString(),
                source.createStringArrayList(),
                source.createStringArrayList())
        }

        override fun newArray(size: Int): Array<ReaderResponse?> {
            return arrayOfNulls(size)
        }
    }
}

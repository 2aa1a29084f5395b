package org.selsaro.appv4.database.member

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.android.parcel.Parcelize

/**
 * The signed-in member; the table holds at most that one row. Gson sends and reads it as the login
 * and profile JSON, so the field names are the JSON keys and every field may be left null (Gson
 * skips nulls).
 */
@Parcelize
@Entity(tableName = MemberData.TABLE_NAME)
data class MemberData(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Int? = null,
    @ColumnInfo(name = "social_id")
    var social_id: String? = null,
    @ColumnInfo(name = "name")
    var name: String? = null,
    @ColumnInfo(name = "email")
    var email: String? = null,
    @ColumnInfo(name = "photo")
    var photo: String? = null,
    @ColumnInfo(name = "fcm_token")
    var fcm_token: String? = null,
    @ColumnInfo(name = "img")
    var img: String? = null,
    @ColumnInfo(name = "img_color")
    var img_color: String? = null,
    @ColumnInfo(name = "gender")
    var gender: String? = null
) : Parcelable {
    companion object {
        const val TABLE_NAME = "member"
    }
}

/*
 * Declares the Room database over the member, download, favorit, playlist and sejarah tables and
 * hands out one shared instance through getInstance. Callers take DAOs from that instance, and
 * Room generates the concrete class and the DAO bodies.
 */
package org.selsaro.appv4.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import org.selsaro.appv4.database.download.DownloadDao
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.favorit.FavoritDao
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.member.MemberDao
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.playlist.PlaylistDao
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.database.sejarah.SejarahDao
import org.selsaro.appv4.database.sejarah.SejarahData

@Database(
    entities = [MemberData::class, DownloadData::class, FavoritData::class, PlaylistData::class, SejarahData::class],
    version = DB_VERSION )
abstract class AppDatabase : RoomDatabase() {

  companion object {

    @Volatile
    private var databaseInstance: AppDatabase? = null

    fun getInstance(context: Context): AppDatabase {
      if (databaseInstance == null) {
        synchronized(this) {
          if (databaseInstance == null) {
            databaseInstance = buildDatabaseInstance(context)
          }
        }
      }
      return databaseInstance!!;
    }

    /**
     * If the stored schema version differs from DB_VERSION and no migration exists, Room drops and
     * recreates the tables, so stored rows are lost.
     */
    private fun buildDatabaseInstance(context: Context): AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, DB_NAME)
      .fallbackToDestructiveMigration()
      .build()
  }

  abstract fun memberDao(): MemberDao

  abstract fun downloadDao(): DownloadDao

  abstract fun favoritDao(): FavoritDao

  abstract fun playlistDao(): PlaylistDao

  abstract fun sejarahDao(): SejarahDao

}

const val DB_NAME = "SelsaroV3.db"
const val DB_VERSION = 5

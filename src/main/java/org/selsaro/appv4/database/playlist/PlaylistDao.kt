/*
 * Declares the Room queries over the playlist table, where a playlist has no row of its own and
 * exists only as the entries sharing one playlist_title. Read queries return LiveData, which Room
 * re-runs when the table changes. Writes are suspend functions.
 */
package org.selsaro.appv4.database.playlist

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PlaylistDao {
    /**
     * COUNT on a column skips NULLs, so totalName and totalChapter count only entries with a name
     * or chapter set. img is a bare column, so SQLite takes it from one row of each group.
     */
    @Query("SELECT ${PlaylistData.PLAYLIST_TITLE} AS title, ${PlaylistData.IMG}, COUNT(${PlaylistData.TABLE_NAME}.${PlaylistData.NAME}) AS totalName, COUNT(${PlaylistData.TABLE_NAME}.${PlaylistData.CHAPTER_TEXT}) AS totalChapter, SUM(${PlaylistData.TABLE_NAME}.${PlaylistData.SEEK}) AS totalSeek FROM ${PlaylistData.TABLE_NAME} GROUP BY ${PlaylistData.PLAYLIST_TITLE} ORDER BY \"Main\" DESC, ${PlaylistData.TABLE_NAME}.${PlaylistData.PLAYLIST_TITLE}")
    fun getAllTitle() : LiveData<List<PlaylistTitle>>

    /**
     * A playlist appears only if it holds the series, and checked is its count of those entries.
     * For example, two rows with that name give checked 2, and a playlist without the series is
     * absent rather than 0.
     */
    @Query("SELECT ${PlaylistData.PLAYLIST_TITLE} AS title, COUNT(${PlaylistData.TABLE_NAME}.${PlaylistData.NAME}) AS checked FROM ${PlaylistData.TABLE_NAME} WHERE ${PlaylistData.NAME}=:seriesName GROUP BY ${PlaylistData.PLAYLIST_TITLE} ORDER BY \"Main\" DESC, ${PlaylistData.TABLE_NAME}.${PlaylistData.PLAYLIST_TITLE}")
    fun getAllTitleBySeries(seriesName : String) : LiveData<List<PlaylistCheck>>

    @Query("SELECT ${PlaylistData.PLAYLIST_TITLE} AS title, COUNT(${PlaylistData.TABLE_NAME}.${PlaylistData.CHAPTER_TEXT}) AS checked FROM ${PlaylistData.TABLE_NAME} WHERE ${PlaylistData.NAME}=:seriesName AND ${PlaylistData.CHAPTER_TEXT}=:chapterText GROUP BY ${PlaylistData.PLAYLIST_TITLE} ORDER BY \"Main\" DESC, ${PlaylistData.TABLE_NAME}.${PlaylistData.PLAYLIST_TITLE}")
    fun getAllTitleByChapter(seriesName: String, chapterText: String) : LiveData<List<PlaylistCheck>>

    @Query("SELECT * FROM ${PlaylistData.TABLE_NAME} WHERE ${PlaylistData.PLAYLIST_TITLE}=:playlistTitle ORDER BY ${PlaylistData.IMG}")
    fun getByTitle(playlistTitle : String) : LiveData<List<PlaylistData>>

    /**
     * REPLACE overwrites a row with the same id, and a null id lets Room generate a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg data: PlaylistData)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(data: PlaylistData)

    @Delete
    suspend fun delete(vararg data: PlaylistData)

    @Query("DELETE FROM ${PlaylistData.TABLE_NAME} WHERE ${PlaylistData.PLAYLIST_TITLE}=:playlistTitle")
    suspend fun clearByTitle(playlistTitle: String)

    @Query("DELETE FROM ${PlaylistData.TABLE_NAME} WHERE ${PlaylistData.NAME}=:seriesName")
    suspend fun clearByNameSeries(seriesName: String)

    @Query("DELETE FROM ${PlaylistData.TABLE_NAME} WHERE ${PlaylistData.NAME}=:seriesName AND ${PlaylistData.CHAPTER_TEXT}=:chapterText")
    suspend fun clearByNameChapter(seriesName: String, chapterText: String)

    /**
     * Returns the number of rows renamed. Renaming to a title already in use merges both
     * playlists, since they are grouped only by title.
     */
    @Throws(java.lang.Exception::class)
    @Query("UPDATE ${PlaylistData.TABLE_NAME} SET ${PlaylistData.PLAYLIST_TITLE}=:newTitle WHERE ${PlaylistData.PLAYLIST_TITLE}=:playlistTitle")
    suspend fun changeTitle(playlistTitle: String, newTitle: String) : Int

    /**
     * Zeroes seek for every entry of the playlist, so its totalSeek becomes 0, and returns the row
     * count.
     */
    @Query("UPDATE ${PlaylistData.TABLE_NAME} SET ${PlaylistData.SEEK}=0 WHERE ${PlaylistData.PLAYLIST_TITLE}=:playlistTitle")
    suspend fun resetSeek(playlistTitle: String) : Int

    @Query("DELETE FROM ${PlaylistData.TABLE_NAME}")
    suspend fun clear()
}

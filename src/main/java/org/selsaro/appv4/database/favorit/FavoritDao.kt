/*
 * Room data-access contract for the favorit table. Reads that return LiveData re-emit whenever the
 * table changes. Writes are suspend functions, so they must be called from a coroutine.
 */
package org.selsaro.appv4.database.favorit

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface FavoritDao {

    /**
     * SQLite sorts NULL as the smallest value, so with DESC any row whose favorit_id is NULL comes
     * last.
     */
    @Query("SELECT * FROM ${FavoritData.TABLE_NAME} ORDER BY ${FavoritData.FAVORIT_ID} DESC")
    fun getAll() : LiveData<List<FavoritData>>

    @Query("SELECT * FROM ${FavoritData.TABLE_NAME} WHERE ${FavoritData.NAME} = :name LIMIT 1")
    fun getByName(name: String) : LiveData<FavoritData>

    /**
     * Unlike its LiveData twin below, this returns one row synchronously, and Room refuses to run
     * it on the main thread by default.
     */
    @Query("SELECT * FROM ${FavoritData.TABLE_NAME} WHERE ${FavoritData.IDSERIES} = :idseries LIMIT 1")
    fun getByIdSeries(idseries: Int) : FavoritData

    @Query("SELECT * FROM ${FavoritData.TABLE_NAME} WHERE ${FavoritData.IDSERIES} = :idseries LIMIT 1")
    fun getByIdSeriesLive(idseries: Int) : LiveData<FavoritData>

    /**
     * LIKE does an exact match unless the caller puts % or _ wildcards into link.
     */
    @Query("SELECT * FROM ${FavoritData.TABLE_NAME} WHERE ${FavoritData.NAME} = :name AND ${FavoritData.LINK} LIKE :link LIMIT 1")
    fun getByLink(name:String, link: String): LiveData<FavoritData>

    /**
     * Because idseries has a unique index, a row with an idseries already stored is skipped
     * silently.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(vararg data: FavoritData)

    /**
     * The row is matched by primary key id. A change that would clash with another row's idseries
     * is dropped.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    suspend fun update(data: FavoritData)

    @Delete()
    suspend fun delete(vararg data: FavoritData)

    @Query("DELETE FROM ${FavoritData.TABLE_NAME}")
    suspend fun clear()
}

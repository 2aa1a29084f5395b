/*
 * Gives Room access to the download table. Reads that return LiveData emit again whenever the
 * table changes, and suspend writes run on Room's own executor. The name-and-state lookup keeps
 * rows whose state is at or below the given value, so "1" returns STATE_FINISH and STATE_PAUSE
 * rows.
 */
package org.selsaro.appv4.database.download

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DownloadDao {

  @Query("SELECT * FROM ${DownloadData.TABLE_NAME} WHERE ${DownloadData.ID} = :id" )
  fun getById(id: Long): DownloadData?

  @Query("SELECT * FROM ${DownloadData.TABLE_NAME} ORDER BY ${DownloadData.NAME}" )
  fun getAll(): LiveData<List<DownloadData>>?

  @Query("SELECT * FROM ${DownloadData.TABLE_NAME} WHERE ${DownloadData.NAME} = :name AND ${DownloadData.STATE} <= :state" )
  fun getAllNameByState(name: String, state: String): List<DownloadData>?

  @Query("SELECT * FROM ${DownloadData.TABLE_NAME} WHERE ${DownloadData.NAME} = :name ORDER BY ${DownloadData.CHAPTER_TEXT}" )
  fun getByName(name: String): LiveData<List<DownloadData>?>

  /**
   * The LiveData emits null while no row matches.
   */
  @Query("SELECT * FROM ${DownloadData.TABLE_NAME} WHERE ${DownloadData.NAME} = :name AND ${DownloadData.CHAPTER_TEXT} = :chapterText LIMIT 1" )
  fun getByNameChapter(name: String, chapterText: String): LiveData<DownloadData?>

  /**
   * REPLACE deletes any row with the same id before inserting. An id of 0 lets Room generate a new
   * one, and the row id is returned.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insert(data: DownloadData): Long

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun bulkInsert(vararg data: DownloadData)

  @Update(onConflict = OnConflictStrategy.REPLACE)
  suspend fun update(vararg data: DownloadData)

  /**
   * This is a blocking form of update, and Room throws if it runs on the main thread unless
   * main-thread queries are allowed.
   */
  @Update(onConflict = OnConflictStrategy.REPLACE)
  fun updateDirect(vararg data: DownloadData)

  @Delete
  suspend fun delete(vararg data: DownloadData)

  @Query("DELETE FROM ${DownloadData.TABLE_NAME}" )
  suspend fun clear()

}

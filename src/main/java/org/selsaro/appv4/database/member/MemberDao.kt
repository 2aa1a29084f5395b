/*
 * Room queries for the member table: the first row, read either as observable LiveData or by a
 * blocking call, a replacing insert, and a delete of every row.
 */
package org.selsaro.appv4.database.member

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MemberDao {

    /**
     * LIMIT 1 returns one row at most, and the LiveData emits null while the table is empty.
     */
    @Query("SELECT * FROM ${MemberData.TABLE_NAME} LIMIT 1")
    fun getData(): LiveData<MemberData>

    /**
     * Blocking read for callers already off the main thread.
     */
    @Query("SELECT * FROM ${MemberData.TABLE_NAME} LIMIT 1")
    fun getDirectData(): MemberData?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(data: MemberData)

    @Query("DELETE FROM ${MemberData.TABLE_NAME}")
    suspend fun clear()
}

package org.selsaro.appv4.database.sejarah

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SejarahDao {
  @Query("SELECT * FROM sejarah ORDER BY " + SejarahData.ID + " DESC")
  fun getAll(): LiveData<List<SejarahData>>

  @Query("SELECT * FROM sejarah ORDER BY " + SejarahData.ID + " DESC")
  fun getForHome(): LiveData<List<SejarahData>>

  /**
   * Room emits null when no row has this name.
   */
  @Query("SELECT * FROM sejarah WHERE " + SejarahData.NAME + " = :name")
  fun getByName(name: String): LiveData<SejarahData>

  /**
   * A row with an id already stored replaces that row (the read marks are saved this way).
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insert(vararg data: SejarahData)

  @Update(onConflict = OnConflictStrategy.ABORT)
  suspend fun update(data: SejarahData)

  @Delete
  suspend fun delete(vararg data: SejarahData)

  @Query("DELETE FROM sejarah")
  suspend fun clear()
}

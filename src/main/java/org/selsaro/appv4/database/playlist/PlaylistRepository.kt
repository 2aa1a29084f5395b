/*
 * Forwards playlist reads and writes to the PlaylistDao it is given and adds no logic of its own.
 * Its suspend methods must be called from a coroutine.
 */
package org.selsaro.appv4.database.playlist

import androidx.lifecycle.LiveData

class PlaylistRepository(private var playlistDao: PlaylistDao)
{
    /**
     * Queried once when the repository is built, so every caller shares this one LiveData, which
     * Room refreshes on table changes.
     */
    val getAllTitle : LiveData<List<PlaylistTitle>> = playlistDao.getAllTitle()

    fun getByTitle(playlistTitle: String) : LiveData<List<PlaylistData>>
    {
        return playlistDao.getByTitle(playlistTitle)
    }

    fun getAllTitleBySeries(seriesName: String): LiveData<List<PlaylistCheck>>
    {
        return playlistDao.getAllTitleBySeries(seriesName)
    }

    /**
     * Any exception from the DAO passes straight to the caller.
     */
    @Throws(java.lang.Exception::class)
    suspend fun changeTitle(playlistTitle: String, newTitle: String) : Int
    {
        return playlistDao.changeTitle(playlistTitle,newTitle)
    }

    suspend fun resetSeek(playlistTitle: String) : Int
    {
        return playlistDao.resetSeek(playlistTitle)
    }

    /**
     * The spread operator passes the vararg array on as separate arguments.
     */
    suspend fun insert(vararg data: PlaylistData)
    {
        playlistDao.insert(*data)
    }

    suspend fun update(data: PlaylistData)
    {
        playlistDao.update(data)
    }

    suspend fun delete(vararg data: PlaylistData)
    {
        playlistDao.delete(*data)
    }

    suspend fun clearByTitle(playlistTitle: String)
    {
        playlistDao.clearByTitle(playlistTitle)
    }

    suspend fun clearByNameSeries(seriesName: String)
    {
        playlistDao.clearByNameSeries(seriesName)
    }

    suspend fun clear()
    {
        playlistDao.clear()
    }
}

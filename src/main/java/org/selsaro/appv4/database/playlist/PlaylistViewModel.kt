/*
 * Gives the UI access to playlist data through a PlaylistRepository built on the app database's
 * playlist DAO. Queries return the repository's LiveData directly. The suspend updates switch to
 * the IO dispatcher and pass back the repository's Int result. Writes are launched as GlobalScope
 * coroutines, which are not cancelled when this view model is cleared.
 */
package org.selsaro.appv4.database.playlist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.selsaro.appv4.database.AppDatabase

class PlaylistViewModel(application: Application): AndroidViewModel(application) {
    private var repository: PlaylistRepository
    val getAllTitle: LiveData<List<PlaylistTitle>>

    init {
        val dao = AppDatabase.getInstance(application).playlistDao()
        repository = PlaylistRepository(dao)
        // Assigned once in init, so every observer of this property gets the same LiveData object
        // taken from the repository.
        getAllTitle = repository.getAllTitle
    }

    fun getByTitle(playlistTitle: String): LiveData<List<PlaylistData>> {
        return repository.getByTitle(playlistTitle)
    }

    fun getAllTitleBySeries(seriesName: String): LiveData<List<PlaylistCheck>> {
        return repository.getAllTitleBySeries(seriesName)
    }

    suspend fun changeTitle(playlistTitle: String, newTitle: String): Int {
        return withContext(Dispatchers.IO) {
            repository.changeTitle(playlistTitle, newTitle)
        }
    }

    suspend fun resetSeek(playlistTitle: String): Int {
        return withContext(Dispatchers.IO) {
            repository.resetSeek(playlistTitle)
        }
    }

    fun insert(vararg data: PlaylistData): Job = GlobalScope.launch {
        repository.insert(*data)
    }

    /**
     * Both steps run in order in one coroutine, so the clear for seriesName finishes before the
     * new rows are inserted.
     */
    fun clearNameSeriesThenInsert(seriesName: String, vararg data: PlaylistData): Job = GlobalScope.launch {
        repository.clearByNameSeries(seriesName)
        repository.insert(*data)
    }

    fun update(data: PlaylistData) = GlobalScope.launch {
        repository.update(data)
    }

    fun delete(vararg data: PlaylistData): Job = GlobalScope.launch {
        repository.delete(*data)
    }

    fun clearByTitle(playlistTitle: String) = GlobalScope.launch {
        repository.clearByTitle(playlistTitle)
    }

    fun clear() = GlobalScope.launch {
        repository.clear()
    }
}

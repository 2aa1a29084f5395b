/*
 * An AndroidViewModel that builds a FavoritRepository from the app database's DAO and exposes its
 * queries to the UI. The writes are launched as coroutines so callers need not suspend.
 */
package org.selsaro.appv4.database.favorit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.selsaro.appv4.database.AppDatabase

class FavoritViewModel(application: Application) : AndroidViewModel(application) {

    var repository : FavoritRepository
        private set
    val allFavorit: LiveData<List<FavoritData>>

    init {
        // The application context is used so that the database handle does not hold onto an
        // Activity.
        val db = AppDatabase.getInstance(application).favoritDao()
        repository = FavoritRepository(db)
        allFavorit = repository.allFavorit
    }

    fun getByName(name: String): LiveData<FavoritData> = repository.getByName(name)

    fun getByIdSeriesLive(idseries: Int): LiveData<FavoritData> = repository.getByIdSeriesLive(idseries)

    fun getByLink(name:String, link: String): LiveData<FavoritData> = repository.getByLink(name, link)

    /**
     * GlobalScope.launch runs on Dispatchers.Default, off the main thread, and is not cancelled
     * when the ViewModel is cleared. The returned Job lets a caller wait for the write or cancel
     * it.
     */
    fun insert(vararg data: FavoritData): Job = GlobalScope.launch { repository.insert(*data) }

    fun update(data: FavoritData): Job = GlobalScope.launch { repository.update(data) }

    fun delete(vararg data: FavoritData): Job = GlobalScope.launch { repository.delete(*data) }

    fun clear(): Job = GlobalScope.launch { repository.clear() }
}

/*
 * A thin layer between the ViewModel and FavoritDao that forwards each call unchanged.
 */
package org.selsaro.appv4.database.favorit

import androidx.lifecycle.LiveData

class FavoritRepository constructor (private var favoritDao: FavoritDao){

    /**
     * The query is created once at construction, so every observer shares this single LiveData.
     */
    val allFavorit: LiveData<List<FavoritData>> = favoritDao.getAll()

    fun getByName(name: String): LiveData<FavoritData> = favoritDao.getByName(name)

    fun getByIdSeriesLive(idseries: Int): LiveData<FavoritData> = favoritDao.getByIdSeriesLive(idseries)

    fun getByLink(name:String, link: String): LiveData<FavoritData> = favoritDao.getByLink(name, link)

    suspend fun insert(vararg data: FavoritData) {
        return favoritDao.insert(*data)
    }

    suspend fun update(data: FavoritData) {
        return favoritDao.update(data)
    }

    suspend fun delete(vararg data: FavoritData) {
        return favoritDao.delete(*data)
    }

    suspend fun clear() {
        return favoritDao.clear()
    }
}

/*
 * Wraps a DownloadRepository built on the shared database's download DAO. Queries return the
 * repository's LiveData directly, and insert suspends until it returns the row id. The other
 * writes are launched in GlobalScope, so they outlive the ViewModel, and the returned Job lets a
 * caller wait for them.
 */
package org.selsaro.appv4.database.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.selsaro.appv4.database.AppDatabase

class DownloadViewModel(application: Application): AndroidViewModel(application) {
    private var repository: DownloadRepository
    /**
     * Renames the property's getter so it does not clash on the JVM with getAllDownload() below.
     */
    @get:JvmName("allDownloadLive")
    val allDownload : LiveData<List<DownloadData>>

    init{
        val downloadDao = AppDatabase.getInstance(application).downloadDao()
        repository = DownloadRepository(downloadDao)
        // The !! makes construction throw if the repository exposes null.
        allDownload = repository.allDownload!!
    }

    fun getAllDownload() : LiveData<List<DownloadData>>{
        return allDownload
    }

    fun getByName(name: String):LiveData<List<DownloadData>?>{
        return repository.getByName(name)
    }

    fun getByNameChapter(name: String, chapterText: String):LiveData<DownloadData?>{
        return repository.getByNameChapter(name,chapterText)
    }

    suspend fun insert(data: DownloadData):Long{
        return coroutineScope {
            withContext(Dispatchers.Default) {
               repository.insert(data)
            }
        }
    }

    /**
     * Clear and bulk insert run in one coroutine, so inserting starts only after clearing
     * finishes.
     */
    fun clearThenInsert(vararg data: DownloadData):Job = GlobalScope.launch {
        repository.clear()
        repository.bulkInsert(*data)
    }


    fun update(vararg data: DownloadData): Job = GlobalScope.launch{
        repository.update(*data)
    }

    fun delete(vararg data: DownloadData) = GlobalScope.launch{
        repository.delete(*data)
    }

    fun clear() = GlobalScope.launch {
        repository.clear()
    }

}

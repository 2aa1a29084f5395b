/*
 * Passes calls straight through to DownloadDao so callers have one object for the download table.
 * Each method forwards its arguments unchanged, spreading vararg arrays with *.
 */
package org.selsaro.appv4.database.download

import androidx.lifecycle.LiveData

class DownloadRepository(private var downloadDao: DownloadDao) {

  /**
   * The query runs once when the repository is built, and that same LiveData then updates on every
   * change to the table.
   */
  val allDownload: LiveData<List<DownloadData>>? = downloadDao.getAll()

  fun getByName(name: String): LiveData<List<DownloadData>?>{
    return downloadDao.getByName(name)
  }

  fun getByNameChapter(name: String, chapterText: String): LiveData<DownloadData?>{
    return downloadDao.getByNameChapter(name, chapterText)
  }

  suspend fun insert(data: DownloadData): Long{
    return downloadDao.insert(data)
  }

  suspend fun bulkInsert(vararg data: DownloadData){
    downloadDao.bulkInsert(*data)
  }

  suspend fun update(vararg data: DownloadData){
    downloadDao.update(*data)
  }

  suspend fun delete(vararg data: DownloadData){
    downloadDao.delete(*data)
  }

  suspend fun clear(){
    downloadDao.clear()
  }

}

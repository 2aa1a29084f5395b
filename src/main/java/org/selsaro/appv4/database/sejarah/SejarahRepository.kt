/*
 * Passes each call straight through to the SejarahDao it is given. It fetches the two list
 * LiveData once at construction, so all readers of these properties share the same observable
 * objects.
 */
package org.selsaro.appv4.database.sejarah

import androidx.lifecycle.LiveData

class SejarahRepository (private var sejarahDao: SejarahDao) {

  val allSejarah: LiveData<List<SejarahData>> = sejarahDao.getAll()

  val sejarahToHome: LiveData<List<SejarahData>> = sejarahDao.getForHome()


  fun getByName(name: String): LiveData<SejarahData> {
    return sejarahDao.getByName(name)
  }

  suspend fun insert(vararg data: SejarahData) {
    sejarahDao.insert(*data)
  }

  suspend fun update(data: SejarahData) {
    sejarahDao.update(data)
  }

  suspend fun delete(vararg data: SejarahData) {
    sejarahDao.delete(*data)
  }

  suspend fun clear() {
    sejarahDao.clear()
  }
}
